/*
 * Groups billing helpers: the two SKU lists and their configuration, a client cached per
 * application context, and checks over a queried inventory. The checks look for the
 * "monthly_subscription" entry, "inapp" entries in the PURCHASED state within 31 days, and the
 * first in-app SKU the inventory lacks. xorBase64Strings combines two Base64 strings byte by byte.
 */
package com.calnorel.gusher;

import android.content.Context;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.b.a.a.bi;
import org.b.a.a.bj;
import org.b.a.a.br;
import org.b.a.a.bs;
import org.b.a.a.bt;
import org.b.a.a.ck;

public class BillingHelper {

    public static final String[] subscriptionSkus = {"monthly_subscription",};
    public static final String[] inAppSkus = {"month_1", "month_2", "month_3", "month_4",
            "month_5", "month_6", "month_7", "month_8", "month_9",};

    /**
     * The "subs" and "inapp" keys here are the same strings that the inventory lookups below use.
     */
    public static final br skuConfig = br.a()
            .a("subs", Arrays.asList(subscriptionSkus))
            .a("inapp", Arrays.asList(inAppSkus));

    private static WeakReference<Context> contextRef = new WeakReference<>(null);
    private static org.b.a.a.f billingClient;

    public static synchronized org.b.a.a.f getClient(Context context) {
        Context appContext = context.getApplicationContext();
        // Rebuilds when there is no client or the cached context differs. The weak reference
        // yields null once its context is collected, which also forces a rebuild.
        if (billingClient == null || contextRef.get() != appContext) {
            contextRef = new WeakReference<>(appContext);
            billingClient = new org.b.a.a.f(appContext, new LicenseKeyProvider());
        }
        return billingClient;
    }

    public static String getMonthlyPrice(bj inventory) {
        String defaultPrice = "$0.99";
        bi subscriptionInventory = inventory.a("subs");
        String result = defaultPrice;
        // Falls back to "$0.99" when no entry's b field equals "monthly_subscription".
        for (ck subscription : subscriptionInventory.b()) {
            if ("monthly_subscription".equals(subscription.b)) {
                result = subscription.c;
                break;
            }
        }
        return result;
    }

    public static boolean hasActiveSubscription(bj inventory) {
        if (inventory.a("subs").a("monthly_subscription")) {
            return true;
        }
        long now = System.currentTimeMillis();
        // The cast on the first factor keeps the product in long arithmetic. 1000*60*60*24*31 is
        // 2,678,400,000, which is above int's 2,147,483,647.
        long millisInMonth = (long) 1000 * 60 * 60 * 24 * 31;
        for (bs purchase : inventory.a("inapp").a()) {
            if (purchase.e == bt.PURCHASED && now - purchase.d < millisInMonth) {
                return true;
            }
        }
        return false;
    }

    static String xorBase64Strings(String key, String encoded) {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        byte[] encodedBytes = Base64.decode(encoded, Base64.DEFAULT);
        // The output is as long as the longer input, and the shorter input repeats: a 3-byte key
        // over 5 bytes uses key indexes 0,1,2,0,1. If only one input decodes to no bytes, the
        // modulo divides by zero and throws.
        byte[] decodedBytes = new byte[Math.max(keyBytes.length, encodedBytes.length)];
        for (int i = 0; i < decodedBytes.length; i++) {
            decodedBytes[i] = (byte) (keyBytes[i % keyBytes.length] ^ encodedBytes[i % encodedBytes.length]);
        }
        return Base64.encodeToString(decodedBytes, Base64.NO_WRAP);
    }

    public static String getNextInAppSku(bj inventory) {
        bi inAppInventory = inventory.a("inapp");
        String next = inAppSkus[0];
        // Picks the first SKU missing from the inventory, such as month_4 when month_1 to month_3
        // are present. When all nine are present it falls back to month_1.
        for (String inAppSku : inAppSkus) {
            if (!inAppInventory.a(inAppSku)) {
                next = inAppSku;
                break;
            }
        }
        return next;
    }
}
