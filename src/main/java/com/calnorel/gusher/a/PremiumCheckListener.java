/*
 * Receives a bj inventory through the bh callback a, reduces it with
 * BillingHelper.hasActiveSubscription to one flag, and hands that flag to CameraController.
 */
package com.calnorel.gusher.a;

import com.calnorel.gusher.BillingHelper;

import org.b.a.a.bh;
import org.b.a.a.bj;

class PremiumCheckListener implements bh {

    final CameraController owner;

    PremiumCheckListener(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void a(bj inventory) {
        owner.onPremiumChecked(BillingHelper.hasActiveSubscription(inventory));
    }
}
