/*
 * Schedules subscription prompts while a stream runs. On STREAMING it posts one PromptRunnable at
 * 5, 10, 20 and 40 minutes and queries the inventory, whose PriceUpdateListener stores the price
 * or cancels prompts if a subscription is active. Leaving streaming cancels pending prompts.
 * release removes them and calls billing.a().
 */
package com.calnorel.gusher;

import static com.calnorel.gusher.streaming.StreamState.LOW_BANDWIDTH_ERROR;
import static com.calnorel.gusher.streaming.StreamState.STREAMING;

import android.app.Service;
import android.os.Handler;
import android.text.format.DateUtils;

import org.b.a.a.bg;

import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

public class SubscriptionPromptScheduler implements BroadcastListener {

    final Service service;
    private final org.b.a.a.ak billing;
    Handler handler;
    Runnable promptRunnable = new PromptRunnable(this);
    private bg inventoryQuery;
    String price = "$0.99";
    private StreamState lastState;

    public SubscriptionPromptScheduler(Service service, BroadcastControl streamer) {
        this.service = service;
        streamer.addListener(this);
        org.b.a.a.f baseClient = BillingHelper.getClient(service);
        billing = org.b.a.a.ak.a(service, baseClient, BillingHelper.skuConfig);
        billing.d();
        // The no-argument Handler binds to the constructing thread's Looper, so prompts and
        // cancellations run on that thread.
        handler = new Handler();
        inventoryQuery = billing.e();
    }

    public void release() {
        billing.a();
        handler.removeCallbacks(promptRunnable);
    }

    @Override
    public void onStateChanged(StreamState state) {
        // LOW_BANDWIDTH_ERROR counts as still streaming. STREAMING → LOW_BANDWIDTH_ERROR →
        // STREAMING keeps the first schedule, while STREAMING → RECONNECTING cancels it and the
        // next STREAMING starts again from 5 minutes.
        if (state == STREAMING) {
            if (lastState != LOW_BANDWIDTH_ERROR) {
                schedulePrompts();
            }
        } else if (state == LOW_BANDWIDTH_ERROR) {
            // noop
        } else if (lastState == STREAMING || lastState == LOW_BANDWIDTH_ERROR) {
            cancelPrompts();
        }
        lastState = state;
    }

    @Override
    public void onStatsUpdated(StreamStats stats) {
    }

    private void schedulePrompts() {
        long minute = DateUtils.MINUTE_IN_MILLIS;
        handler.postDelayed(promptRunnable, minute * 5);
        handler.postDelayed(promptRunnable, minute * 10);
        handler.postDelayed(promptRunnable, minute * 20);
        handler.postDelayed(promptRunnable, minute * 40);
        refreshPrice();
    }

    private void cancelPrompts() {
        // removeCallbacks drops every pending post of this runnable, all four delays at once.
        handler.removeCallbacks(promptRunnable);
    }

    private void refreshPrice() {
        inventoryQuery.b();
        inventoryQuery.a(new PriceUpdateListener(this));
    }
}
