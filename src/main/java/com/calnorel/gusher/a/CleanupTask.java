/*
 * Runnable that only calls the owner's cleanup, so cleanup can be queued.
 */
package com.calnorel.gusher.a;

class CleanupTask implements Runnable {

    final CameraController owner;

    CleanupTask(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.cleanup();
    }
}
