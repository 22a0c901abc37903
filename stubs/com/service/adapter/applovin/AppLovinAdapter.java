// Stand-in for the ad SDK's AppLovin adapter (com.service.adapter.applovin.AppLovinAdapter): takes
// its ids without keeping them, reaches no network.
package com.service.adapter.applovin;

import android.app.Activity;

import com.service.sdk.ad.common.AdAdapter;

public class AppLovinAdapter implements AdAdapter {
    public void init(Activity activity, String sdkKey, String adUnitId) {
    }
}
