/*
 * Handed to H264Source, which calls onStop if its virtual display can't be created; this clears
 * the controller's projection.
 */
package com.calnorel.gusher.streaming;

class ControllerStopListener implements StopListener {

    final ProjectionController controller;

    ControllerStopListener(ProjectionController controller) {
        this.controller = controller;
    }

    @Override
    public void onStop() {
        controller.setProjection(null);
    }
}
