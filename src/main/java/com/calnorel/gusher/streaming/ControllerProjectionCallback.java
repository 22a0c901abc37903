/*
 * Registered by ProjectionController.setProjection on the current projection; when the system
 * stops that projection, it clears the controller's projection, which reports the loss to the
 * listener.
 */
package com.calnorel.gusher.streaming;

import android.media.projection.MediaProjection;
import android.util.Log;

class ControllerProjectionCallback extends MediaProjection.Callback {

    final ProjectionController controller;

    ControllerProjectionCallback(ProjectionController controller) {
        this.controller = controller;
    }

    @Override
    public void onStop() {
        Log.i(controller.tag, "Projection stopped");
        controller.setProjection(null);
    }
}
