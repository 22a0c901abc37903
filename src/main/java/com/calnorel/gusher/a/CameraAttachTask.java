/*
 * Runnable that passes the Camera it captured to the owner's attachHardwareCamera, so the attach
 * can be queued as a task.
 */
package com.calnorel.gusher.a;

import android.hardware.Camera;

class CameraAttachTask implements Runnable {

    final CameraController owner;
    final Camera camera;

    CameraAttachTask(CameraController owner, Camera camera) {
        this.owner = owner;
        this.camera = camera;
    }

    @Override
    public void run() {
        owner.attachHardwareCamera(camera);
    }
}
