/*
 * Mirrors the preview SurfaceView's surface lifecycle into CameraController. The holder is set
 * when the surface is created and again on every size or format change, and cleared to null when
 * the surface is destroyed.
 */
package com.calnorel.gusher.overlay;

import android.view.SurfaceHolder;

import com.calnorel.gusher.a.CameraController;

/**
 * Offers the preview window's surface to the camera while it exists.
 */
class PreviewSurfaceCallback implements SurfaceHolder.Callback {

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraController.setPreviewHolder(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CameraController.setPreviewHolder(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so CameraController is not left holding a destroyed surface.
        CameraController.setPreviewHolder(null);
    }
}
