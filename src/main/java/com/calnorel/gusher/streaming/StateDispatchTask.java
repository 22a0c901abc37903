/*
 * Delivers one state change to the Broadcast's listener when the Handler runs it; the listener is
 * read at run time.
 */
package com.calnorel.gusher.streaming;

class StateDispatchTask implements Runnable {

    final Broadcast broadcaster;
    final StreamState state;

    StateDispatchTask(Broadcast broadcaster, StreamState state) {
        this.broadcaster = broadcaster;
        this.state = state;
    }

    @Override
    public void run() {
        broadcaster.listener.onStateChanged(state);
    }
}
