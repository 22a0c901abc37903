/*
 * Runnable that only calls the owner's releaseCamera, so the release can be queued.
 */
package com.calnorel.gusher.a;

class ReleaseTask implements Runnable {

    final CameraController owner;

    ReleaseTask(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.releaseCamera();
    }
}
