/*
 * Launches SubscriptionActivity from the scheduler's service, using the price as read when the
 * prompt fires, so later price updates apply.
 */
package com.calnorel.gusher;

class PromptRunnable implements Runnable {
    final SubscriptionPromptScheduler scheduler;

    PromptRunnable(SubscriptionPromptScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        SubscriptionActivity.launch(scheduler.service, scheduler.price);
    }
}
