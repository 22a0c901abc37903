/*
 * Contract to request screen capture, report its state and create encoders.
 */
package com.calnorel.gusher.streaming;

public interface ScreenCaptureController {

    void requestCapture();

    void setListener(CaptureStateListener stateListener);

    ControllableEncoder createSource();

    void destroy();
}
