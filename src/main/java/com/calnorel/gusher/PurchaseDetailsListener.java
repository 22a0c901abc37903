/*
 * Inventory callback for the broadcast screen: it copies two values derived by BillingHelper into
 * the activity and then redraws its subscribe button.
 */
package com.calnorel.gusher;

import org.b.a.a.bh;
import org.b.a.a.bj;

/**
 * Takes the premium state and the monthly price from the inventory, then updates the subscribe
 * button.
 */
class PurchaseDetailsListener implements bh {
    final AbstractBroadcastActivity activity;

    PurchaseDetailsListener(AbstractBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(bj inventory) {
        // Both fields are written before updateSubscribeButton is called.
        activity.premium = BillingHelper.hasActiveSubscription(inventory);
        activity.price = BillingHelper.getMonthlyPrice(inventory);
        activity.updateSubscribeButton();
    }
}
