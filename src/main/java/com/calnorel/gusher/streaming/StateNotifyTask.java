/*
 * Hands one state change to each registered listener, in collection order, on the manager's
 * handler thread, where notifyState posts it.
 */
package com.calnorel.gusher.streaming;

class StateNotifyTask implements Runnable {
    final BroadcastManager broadcaster;
    final StreamState state;

    StateNotifyTask(BroadcastManager broadcaster, StreamState state) {
        this.broadcaster = broadcaster;
        this.state = state;
    }

    @Override
    public void run() {
        for (BroadcastListener listener : broadcaster.observers) {
            listener.onStateChanged(state);
        }
    }
}
