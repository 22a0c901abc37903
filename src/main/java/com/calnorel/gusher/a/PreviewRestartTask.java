/*
 * Runnable that restarts the owner's preview for whatever selectedCamera holds when it runs, not
 * when it was built.
 */
package com.calnorel.gusher.a;

class PreviewRestartTask implements Runnable {

    final CameraController owner;

    PreviewRestartTask(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.restartPreview(owner.selectedCamera);
    }
}
