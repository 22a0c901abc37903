// Stand-in for the ad SDK's AppLovin adapter (com.service.adapter.applovin.AppLovinAdapter): keeps
// its ids, reaches no network.
package com.service.adapter.applovin;

import android.app.Activity;

import com.service.sdk.ad.common.AdAdapter;

public class AppLovinAdapter implements AdAdapter {
    String sdkKey;
    String adUnitId;

    public void init(Activity activity, String sdkKey, String adUnitId) {
        this.sdkKey = sdkKey;
        this.adUnitId = adUnitId;
    }

    @Override
    public boolean isInitialized() {
        return sdkKey != null;
    }
}
