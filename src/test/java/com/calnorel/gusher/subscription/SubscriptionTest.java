/*
 * Covers the subscription offer from three sides. The Custom screen's subscribe button opens
 * SubscriptionActivity, where buy fails, restore finds or does not find a purchase, and close
 * finishes. StreamingService opens offers on a timer while streaming, and BillingHelper decides on
 * an active subscription, the monthly price and the next in-app SKU. promptsAfter advances the
 * main looper's clock and counts the SubscriptionActivity intents started meanwhile, and inventory
 * loads purchases through the billing client and idles the main looper so its callback has run.
 */
package com.calnorel.gusher.subscription;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calnorel.gusher.BillingHelper;
import com.calnorel.gusher.MainActivity;
import com.calnorel.gusher.Platform;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.SubscriptionActivity;
import com.calnorel.gusher.TestHost;
import com.calnorel.gusher.custom.CustomActivity;
import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;

import org.b.a.a.ak;
import org.b.a.a.bj;
import org.b.a.a.f;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Milliseconds, matching System.currentTimeMillis and the looper clock durations used below.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long DAY = 24 * 60 * MINUTE;

    private StreamingService service;

    @After
    public void tearDown() {
        f.clearTestPurchases();
        // Only the first two tests create a service; the billing test leaves it null.
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Runs posted main-thread work without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats a resource string with arguments, as the promo text is formatted with a price.
     */
    private static String string(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    @Test
    public void subscribeButtonOpensTheOfferWhoseButtonsBuyRestoreAndClose() {
        service = TestHost.bindStreamingService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Custom screen holds the subscribe button; the started intent is handed on to build
        // it.
        main.findViewById(R.id.customButton).performClick();
        ActivityController<CustomActivity> screen =
                Robolectric.buildActivity(CustomActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Idle so work the screen posted during setup has run before the button is checked.
        idle();
        Button subscribe = screen.get().findViewById(R.id.subscribeButton);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        // $0.99 is also the monthly price BillingHelper reports when nothing is bought, as the
        // last test checks.
        assertEquals(string(R.string.subscription_promo_text, "$0.99"), subscribe.getText().toString());

        subscribe.performClick();
        Intent offer = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), offer.getComponent().getClassName());
        // The price travels to the offer as the monthly_price extra and is shown there in the same
        // promo text.
        assertEquals("$0.99", offer.getStringExtra("monthly_price"));
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, offer).setup().get();
        assertEquals(string(R.string.subscription_promo_text, "$0.99"),
                ((TextView) activity.findViewById(R.id.timeoutText)).getText().toString());

        // The billing stand-in has no store: the purchase flow fails with the error toast.
        activity.findViewById(R.id.buyButton).performClick();
        idle();
        assertEquals(string(R.string.subscription_purchase_error), ShadowToast.getTextOfLatestToast());
        // Restore queries the purchases again: none yet, then one bought elsewhere closes the offer.
        activity.findViewById(R.id.subscribeButton).performClick();
        idle();
        // Restore with no purchases keeps the offer open and says so in a toast.
        assertEquals(string(R.string.subscription_restore_none_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A monthly_subscription purchase now exists, so the next restore finds it and finishes
        // the activity.
        f.setTestPurchase("subs", "monthly_subscription", System.currentTimeMillis());
        activity.findViewById(R.id.subscribeButton).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // A fresh offer from the same intent checks the close button on its own.
        SubscriptionActivity second = Robolectric.buildActivity(SubscriptionActivity.class, offer).setup().get();
        second.findViewById(R.id.closeButton).performClick();
        assertTrue(second.isFinishing());

        // Premium now: the broadcast screen hides the button when it comes back.
        screen.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.GONE, subscribe.getVisibility());
    }

    @Test
    public void streamingOpensTheOfferAtFiveTenTwentyAndFortyMinutes() {
        // Created without binding, so no platform screen sets a platform; changePlatform does it
        // by hand.
        service = Robolectric.buildService(StreamingService.class).create().get();
        // As a platform screen does when it binds; a stream always runs on a platform.
        service.changePlatform(Platform.CUSTOM);
        // The states the broadcast reports to the streamer, which passes them to its listeners.
        BroadcastListener streamer = (BroadcastListener) service.getStreamer();

        streamer.onStateChanged(StreamState.STREAMING);
        // A low-bandwidth spell keeps the pending prompts and adds none.
        assertEquals(0, promptsAfter(2 * MINUTE));
        streamer.onStateChanged(StreamState.LOW_BANDWIDTH_ERROR);
        assertEquals(0, promptsAfter(MINUTE));
        streamer.onStateChanged(StreamState.STREAMING);
        // 2 + 1 + 2 minutes makes 5 since STREAMING, so the first prompt comes at exactly 5
        // minutes and not a millisecond before; the low-bandwidth minute counted toward it.
        assertEquals(0, promptsAfter(2 * MINUTE - 1));
        assertEquals(1, promptsAfter(1));
        // Then 5 more minutes reach 10, the next 10 reach 20, and 20 more reach 40; the hour after
        // that brings none.
        assertEquals(0, promptsAfter(5 * MINUTE - 1));
        assertEquals(1, promptsAfter(1));
        assertEquals(1, promptsAfter(10 * MINUTE));
        assertEquals(0, promptsAfter(20 * MINUTE - 1));
        assertEquals(1, promptsAfter(1));
        assertEquals(0, promptsAfter(60 * MINUTE));

        // Streaming that ends cancels the pending prompts, from STREAMING or from low bandwidth.
        streamer.onStateChanged(StreamState.DONE);
        // After DONE, a new STREAMING restarts the schedule from zero, so 5 minutes bring one
        // prompt again.
        streamer.onStateChanged(StreamState.STREAMING);
        assertEquals(1, promptsAfter(5 * MINUTE));
        streamer.onStateChanged(StreamState.DONE);
        // DONE cancelled the 10, 20 and 40 minute prompts of that run.
        assertEquals(0, promptsAfter(60 * MINUTE));
        streamer.onStateChanged(StreamState.STREAMING);
        streamer.onStateChanged(StreamState.LOW_BANDWIDTH_ERROR);
        // An error after low bandwidth also ends the streaming and cancels the schedule.
        streamer.onStateChanged(StreamState.CONNECTION_ERROR);
        assertEquals(0, promptsAfter(60 * MINUTE));

        // An active subscription in the inventory cancels them too.
        streamer.onStateChanged(StreamState.READY);
        // month_1 bought just now is well inside 31 days, so the next STREAMING schedules nothing.
        f.setTestPurchase("inapp", "month_1", System.currentTimeMillis());
        streamer.onStateChanged(StreamState.STREAMING);
        assertEquals(0, promptsAfter(60 * MINUTE));
    }

    // Advances the clock and counts the offers opened meanwhile, at the default price.
    private static int promptsAfter(long millis) {
        // Every started-activity intent is drained, not only offers, so each call counts just what
        // its own interval started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        int offers = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (SubscriptionActivity.class.getName().equals(started.getComponent().getClassName())) {
                assertEquals("$0.99", started.getStringExtra("monthly_price"));
                offers++;
            }
        }
        return offers;
    }

    // The inventory as the app loads it through the billing stand-in.
    private static bj inventory() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the callback store the result; after the idle it holds the
        // loaded inventory, or null if the callback never ran.
        bj[] loaded = new bj[1];
        ak.a(context, BillingHelper.getClient(context), BillingHelper.skuConfig).e().a(products -> loaded[0] = products);
        idle();
        return loaded[0];
    }

    @Test
    public void activeSubscriptionIsMonthlyOrInAppUnder31DaysAndNextInAppSkuIsTheFirstNotBought() {
        long now = System.currentTimeMillis();
        assertFalse(BillingHelper.hasActiveSubscription(inventory()));
        assertEquals("$0.99", BillingHelper.getMonthlyPrice(inventory()));

        // Exactly 31 days old is not active.
        f.setTestPurchase("inapp", "month_2", now - 31 * DAY);
        assertFalse(BillingHelper.hasActiveSubscription(inventory()));
        // One second younger than 31 days is active, even with the older month_2 still present.
        f.setTestPurchase("inapp", "month_3", now - 31 * DAY + 1000);
        assertTrue(BillingHelper.hasActiveSubscription(inventory()));

        f.clearTestPurchases();
        // A monthly subscription counts as active regardless of age; this one is 400 days old.
        f.setTestPurchase("subs", "monthly_subscription", now - 400 * DAY);
        assertTrue(BillingHelper.hasActiveSubscription(inventory()));

        f.clearTestPurchases();
        // With nothing bought, the first in-app SKU is next.
        assertEquals("month_1", BillingHelper.getNextInAppSku(inventory()));
        f.setTestPurchase("inapp", "month_1", 0);
        f.setTestPurchase("inapp", "month_3", 0);
        // The first SKU not bought is chosen, so month_2 comes before the unbought ones after
        // month_3.
        assertEquals("month_2", BillingHelper.getNextInAppSku(inventory()));
        for (String sku : BillingHelper.inAppSkus) {
            f.setTestPurchase("inapp", sku, 0);
        }
        // With every SKU bought, the choice returns to the first.
        assertEquals("month_1", BillingHelper.getNextInAppSku(inventory()));
    }
}
