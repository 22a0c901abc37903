/*
 * Click handler that hands every click to the subscription screen's restorePurchases, whichever
 * view was clicked.
 */
package com.calnorel.gusher;

import android.view.View;

/**
 * Restores a purchase by querying the purchases again.
 */
class RestoreClickListener implements View.OnClickListener {
    final SubscriptionActivity activity;

    RestoreClickListener(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.restorePurchases();
    }
}
