/*
 * Click handler that ends its SubscriptionActivity on any click, without setting a result.
 */
package com.calnorel.gusher;

import android.view.View;

/**
 * Closes the subscription offer.
 */
class FinishClickListener implements View.OnClickListener {
    final SubscriptionActivity activity;

    FinishClickListener(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
