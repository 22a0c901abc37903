/*
 * Handles inventory results for SubscriptionPromptScheduler. It cancels the scheduler's pending
 * prompts when an active subscription exists and always stores the monthly price it reads.
 */
package com.calnorel.gusher;

import org.b.a.a.bh;
import org.b.a.a.bj;

class PriceUpdateListener implements bh {
    final SubscriptionPromptScheduler scheduler;

    PriceUpdateListener(SubscriptionPromptScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void a(bj inventory) {
        if (BillingHelper.hasActiveSubscription(inventory)) {
            scheduler.handler.removeCallbacks(scheduler.promptRunnable);
        }
        scheduler.price = BillingHelper.getMonthlyPrice(inventory);
    }
}
