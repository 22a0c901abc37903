/*
 * Posted after a delay by scheduleReconnect. While the manager is still reconnecting, it doubles
 * the delay and counts an attempt, then restarts streaming, waits again for a running broadcast,
 * or reports the disconnect once four attempts are used.
 */
package com.calnorel.gusher.streaming;

import android.util.Log;

class ReconnectTask implements Runnable {

    final BroadcastManager broadcaster;

    ReconnectTask(BroadcastManager broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void run() {
        Log.i(broadcaster.logTag, "tryReconnect " + broadcaster.reconnectAttempts);
        // stop clears reconnecting, which turns a pending task into a no-op.
        if (broadcaster.reconnecting) {
            // The first wait is 2000 ms, then 4000, then 8000.
            broadcaster.reconnectDelay *= 2;
            broadcaster.reconnectAttempts++;
            if (broadcaster.broadcast == null ||
                    broadcaster.broadcast.getState() == StreamState.DONE) {
                broadcaster.start(broadcaster.url);
            } else if (broadcaster.reconnectAttempts < 4) {
                Log.i(broadcaster.logTag, "previous Broadcast not finished");
                broadcaster.scheduleReconnect();
            } else {
                broadcaster.setState(StreamState.DISCONNECTED_ERROR);
                broadcaster.reconnecting = false;
            }
        }
    }
}
