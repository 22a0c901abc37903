/*
 * Delivers one StreamStats snapshot to the controller's statsListener when the main-thread Handler
 * runs it.
 */
package com.calnorel.gusher.streaming;

class StatsDispatchTask implements Runnable {

    final BitrateController controller;
    final StreamStats stats;

    StatsDispatchTask(BitrateController controller, StreamStats stats) {
        this.controller = controller;
        this.stats = stats;
    }

    @Override
    public void run() {
        controller.statsListener.onStatsUpdated(stats);
    }
}
