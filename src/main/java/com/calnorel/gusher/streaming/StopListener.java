/*
 * Callback H264Source invokes when its virtual display can't be created.
 */
package com.calnorel.gusher.streaming;

public interface StopListener {
    void onStop();
}
