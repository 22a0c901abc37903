/*
 * Inventory callback for the restore action. Its single method either ends the subscription screen
 * or shows a long toast.
 */
package com.calnorel.gusher;

import android.widget.Toast;

import org.b.a.a.bh;
import org.b.a.a.bj;

/**
 * Closes the offer when the queried purchases hold an active subscription, otherwise says that
 * nothing was found to restore.
 */
class PurchaseQueryListener implements bh {
    final SubscriptionActivity activity;

    PurchaseQueryListener(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(bj inventory) {
        // Any inventory without an active subscription, as BillingHelper judges it, takes the
        // toast branch and leaves the screen open.
        if (BillingHelper.hasActiveSubscription(inventory)) {
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.subscription_restore_none_toast, Toast.LENGTH_LONG).show();
        }
    }
}
