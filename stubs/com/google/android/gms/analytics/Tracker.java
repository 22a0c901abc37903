// Stand-in for the analytics library's tracker. Sends
// nothing over the network: each hit is logged and kept in memory, where a test can read it with
// getSentHits() and forget it with clearSentHits().
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private String screenName;

    Tracker() {
    }

    /**
     * Sets the screen name that the following hits carry.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Sends a hit built by a hit builder.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new java.util.HashMap<>(hit);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        sentHits.add(sent);
        Log.i("gsh_AnalyticsStandIn", "hit " + sent);
    }

    /**
     * For tests: every hit sent so far by any tracker, oldest first.
     */
    public static List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }

    /**
     * For tests: forgets the hits sent so far.
     */
    public static void clearSentHits() {
        sentHits.clear();
    }
}
