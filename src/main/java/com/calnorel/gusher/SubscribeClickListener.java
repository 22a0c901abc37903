/*
 * Click handler that hands every click to the subscription screen's purchase method.
 */
package com.calnorel.gusher;

import android.view.View;

/**
 * Starts the purchase flow.
 */
class SubscribeClickListener implements View.OnClickListener {
    final SubscriptionActivity activity;

    SubscribeClickListener(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.purchase();
    }
}
