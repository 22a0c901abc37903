/*
 * Receives stream state changes in addition to stats updates.
 */
package com.calnorel.gusher.streaming;

public interface BroadcastListener extends StatsListener {
    void onStateChanged(StreamState state);
}
