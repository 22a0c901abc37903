// Stand-in for the ad SDK's Start.io adapter (com.service.adapter.startapp.StartAppAdapter): takes
// its id without keeping it, reaches no network.
package com.service.adapter.startapp;

import android.app.Activity;

import com.service.sdk.ad.common.AdAdapter;

public class StartAppAdapter implements AdAdapter {
    public void init(Activity activity, String appId) {
    }
}
