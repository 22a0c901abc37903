/*
 * Hands one stats snapshot to each registered listener, in collection order, on the manager's
 * handler thread, where notifyStats posts it.
 */
package com.calnorel.gusher.streaming;

class StatsNotifyTask implements Runnable {
    final BroadcastManager broadcaster;
    final StreamStats stats;

    StatsNotifyTask(BroadcastManager broadcaster, StreamStats stats) {
        this.broadcaster = broadcaster;
        this.stats = stats;
    }

    @Override
    public void run() {
        for (BroadcastListener listener : broadcaster.observers) {
            listener.onStatsUpdated(stats);
        }
    }
}
