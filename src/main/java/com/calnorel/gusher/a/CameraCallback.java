package com.calnorel.gusher.a;

class CameraCallback implements CameraListener {

    final CameraController owner;

    CameraCallback(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent() {
        // Any camera event restarts the owner's preview.
        owner.handleCameraEvent();
    }
}
