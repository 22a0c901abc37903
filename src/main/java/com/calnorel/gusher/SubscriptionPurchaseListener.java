/*
 * Purchase callback that forwards both of its methods, with arguments unchanged, to the activity's
 * own methods named a: one takes the purchase object, the other the int code and the exception.
 */
package com.calnorel.gusher;

import org.b.a.a.bs;
import org.b.a.a.ce;

/**
 * Hands the purchase flow's outcome to the activity.
 */
class SubscriptionPurchaseListener implements ce<bs> {
    final SubscriptionActivity activity;

    SubscriptionPurchaseListener(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(bs purchase) {
        activity.a(purchase);
    }

    @Override
    public void a(int resultCode, Exception e) {
        activity.a(resultCode, e);
    }
}
