/*
 * Receives reports that screen projection became available or was lost.
 */
package com.calnorel.gusher.streaming;

public interface CaptureStateListener {
    void onProjectionAvailable();
    void onProjectionLost();
}
