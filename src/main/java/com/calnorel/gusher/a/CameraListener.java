/*
 * Callback interface whose implementations, registered through CameraController.addListener, hear
 * each camera or preview-surface change.
 */
package com.calnorel.gusher.a;

/**
 * Told when the shared camera state changes: the hardware camera was attached or released, or the
 * preview surface appeared or went away.
 */
public interface CameraListener {
    void onEvent();
}
