/*
 * Runnable that captures a camera index at construction and later passes it to the owner's
 * activateHwCameraByIndex.
 */
package com.calnorel.gusher.a;

class DeferredIndexTask implements Runnable {
    final CameraController owner;
    final int index;

    DeferredIndexTask(CameraController owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        owner.activateHwCameraByIndex(index);
    }
}
