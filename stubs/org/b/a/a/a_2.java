// Stand-in for the billing library's activity checkout (obfuscated name org.b.a.a.a_2), which adds
// the purchase flow to the checkout. The stand-in has no store, so every purchase flow fails with
// response 3 (billing unavailable) and no purchase activity is ever started.
package org.b.a.a;

import android.content.Intent;

public class a_2 extends ak {
    static final int BILLING_UNAVAILABLE = 3;

    private ce<bs> purchaseListener;

    a_2(f client, br products) {
        super(client, products);
    }

    /**
     * Starts a purchase flow for the configured subscription; the result goes to the listener on
     * the main thread.
     */
    public void b(ce<bs> listener) {
        purchaseListener = listener;
        handler.post(new PurchaseFailure(this));
    }

    void failPurchase() {
        ce<bs> listener = purchaseListener;
        purchaseListener = null;
        if (listener != null) {
            listener.a(BILLING_UNAVAILABLE, new IllegalStateException("Billing unavailable (billing stand-in)"));
        }
    }

    /**
     * Ends the purchase flow: a pending result is no longer delivered.
     */
    public void b() {
        purchaseListener = null;
    }

    /**
     * Returns true when the activity result belongs to a purchase flow. The stand-in starts no
     * purchase activity, so no result is its own.
     */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    static class PurchaseFailure implements Runnable {
        final a_2 owner;

        PurchaseFailure(a_2 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.failPurchase();
        }
    }
}
