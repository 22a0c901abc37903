package com.calnorel.gusher.a;

class CameraCallback implements CameraListener {

    final CameraController owner;

    CameraCallback(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent() {
        // Adapts CameraListener events to the owner's handler.
        owner.handleCameraEvent();
    }
}
