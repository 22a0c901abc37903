/*
 * Callback receiving StreamStats snapshots, one per BitrateController measurement window.
 */
package com.calnorel.gusher.streaming;

public interface StatsListener {
    void onStatsUpdated(StreamStats stats);
}
