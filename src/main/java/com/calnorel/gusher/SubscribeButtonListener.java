/*
 * Click handler on the broadcast screen that opens SubscriptionActivity.
 */
package com.calnorel.gusher;

import android.view.View;

/**
 * Opens the subscription offer with the price the broadcast screen currently shows.
 */
class SubscribeButtonListener implements View.OnClickListener {
    final AbstractBroadcastActivity activity;

    SubscribeButtonListener(AbstractBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // price is read at click time, so it is whatever PurchaseDetailsListener last stored, or
        // the field's starting value if no inventory has arrived yet.
        SubscriptionActivity.launch(activity, activity.price);
    }
}
