/*
 * Shows the subscription offer with the monthly price passed in by launch and lets the user close,
 * buy or restore purchases. Billing is set up in onCreate and torn down in onDestroy before super
 * runs. onActivityResult offers results to the billing object first and passes them to super only
 * if it declines. The a(bs) callback closes the screen, and a(int, Exception) shows an error
 * toast.
 */
package com.calnorel.gusher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import org.b.a.a.bs;
import org.b.a.a.ce;

public class SubscriptionActivity extends StreamingActivity implements ce<bs> {
    org.b.a.a.a_2 billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billing = org.b.a.a.ak.a(this, BillingHelper.getClient(this), BillingHelper.skuConfig);
        // Prepare the billing flow
        billing.d();
        setContentView(R.layout.activity_subscription);
        ((TextView) findViewById(R.id.timeoutText)).setText(
                getString(R.string.subscription_promo_text, getIntent().getStringExtra("monthly_price")));
        findViewById(R.id.closeButton).setOnClickListener(new FinishClickListener(this));
        findViewById(R.id.buyButton).setOnClickListener(new SubscribeClickListener(this));
        // The view with id subscribeButton triggers a restore, not a purchase.
        findViewById(R.id.subscribeButton).setOnClickListener(new RestoreClickListener(this));
    }

    @Override
    protected void onDestroy() {
        // Clean up the billing flow
        billing.b();
        billing.a();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Let the billing object intercept the result of the purchase flow
        if (billing == null || !billing.a(requestCode, responseCode, intent)) {
            // Otherwise passing result to super...
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    final void restorePurchases() {
        billing.e().a(new PurchaseQueryListener(this));
    }

    final void purchase() {
        billing.b(new SubscriptionPurchaseListener(this));
    }

    @Override
    public void a(bs purchase) {
        finish();
    }

    @Override
    public void a(int resultCode, Exception e) {
        Toast.makeText(this, R.string.subscription_purchase_error, Toast.LENGTH_LONG).show();
    }

    public static void launch(Context context, String monthlyPrice) {
        Intent intent = new Intent(context, SubscriptionActivity.class);
        intent.putExtra("monthly_price", monthlyPrice);
        // NEW_TASK lets launch be called with a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
