/*
 * Runs on a new thread once the RTMP channel closes: it names the thread, logs, releases the
 * bootstrap's Netty resources and marks the owning output as disconnected.
 */
package com.calnorel.gusher.streaming;

import android.util.Log;

class CleanupTask implements Runnable {

    final ChannelCloseListener listener;

    CleanupTask(ChannelCloseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Flazr cleanup");
        Log.i(listener.output.logTag, "Channel closed");
        listener.output.bootstrap.getFactory().releaseExternalResources();
        listener.output.connected = false;
    }
}
