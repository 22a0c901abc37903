/*
 * Virtual display callback that H264Source registers in startCapture; it only logs pause and stop
 * under the source's log tag and changes no state.
 */
package com.calnorel.gusher.streaming;

import android.hardware.display.VirtualDisplay;
import android.util.Log;

class DisplayCallback extends VirtualDisplay.Callback {

    final H264Source source;

    DisplayCallback(H264Source source) {
        this.source = source;
    }

    @Override
    public void onPaused() {
        Log.i(source.logTag, "Display paused");
    }

    @Override
    public void onStopped() {
        Log.i(source.logTag, "Display stopped");
    }
}
