// Stand-in for the ad SDK's interstitial service (com.service.sdk.ad.service). It shows nothing on
// screen and reaches no network: a load succeeds once adapters are set and consent was requested,
// a shown ad is displayed and closed at once. Every call is logged and kept for tests, which read
// it with getEvents() and forget it with clearEvents().
package com.service.sdk.ad.service;

import android.app.Activity;

import com.service.sdk.ad.common.AdAdapter;
import com.service.sdk.ad.common.AdRotationType;
import com.service.sdk.ad.common.ServiceType;
import com.service.sdk.common.SDKLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InterstitialAdService implements IAdService {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    final ServiceType type;
    private boolean adaptersSet;
    private boolean consentRequested;
    private boolean loaded;

    InterstitialAdService(ServiceType type) {
        this.type = type;
    }

    private static void record(String event) {
        events.add(event);
        SDKLogger.appLogger.e("AdServiceStandIn", event);
    }

    /**
     * For tests: every call made on any stand-in service so far, oldest first.
     */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * For tests: forgets the calls recorded so far.
     */
    public static void clearEvents() {
        events.clear();
    }

    @Override
    public void init(Activity activity, List<? extends AdAdapter> adapters) {
        adaptersSet = !adapters.isEmpty();
        record("init " + type + " adapters=" + adapters.size());
    }

    @Override
    public void requestConsent() {
        consentRequested = true;
        record("requestConsent");
    }

    @Override
    public void setStrategy(AdRotationType rotationType) {
        record("setStrategy " + rotationType);
    }

    @Override
    public void load(LoadAdListener listener) {
        record("load " + type);
        if (adaptersSet && consentRequested) {
            loaded = true;
            listener.onLoaded();
            return;
        }
        listener.onLoadFailed("No ad network ready");
    }

    @Override
    public void show(ShowAdListener listener) {
        record("show " + type);
        if (!loaded) {
            listener.onDisplayFailed("No ad loaded");
            return;
        }
        loaded = false;
        listener.onDisplayed();
        listener.onClosed();
    }
}
