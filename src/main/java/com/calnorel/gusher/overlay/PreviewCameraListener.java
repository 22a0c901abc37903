/*
 * Forwards each CameraController change event to PreviewOverlay.onCameraChanged, which shows or
 * hides the preview window.
 */
package com.calnorel.gusher.overlay;

import com.calnorel.gusher.a.CameraListener;

class PreviewCameraListener implements CameraListener {

    final PreviewOverlay owner;

    PreviewCameraListener(PreviewOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent() {
        owner.onCameraChanged();
    }
}
