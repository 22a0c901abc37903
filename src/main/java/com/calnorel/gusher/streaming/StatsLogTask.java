/*
 * Logs the output queue's description; FlazrOutput posts it at fixed delays and removes it on
 * stop.
 */
package com.calnorel.gusher.streaming;

import android.util.Log;

class StatsLogTask implements Runnable {
    final FlazrOutput output;

    StatsLogTask(FlazrOutput output) {
        this.output = output;
    }

    @Override
    public void run() {
        Log.i(output.logTag, "Output stats. " + output.describeQueue());
    }
}
