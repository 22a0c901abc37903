// Stand-in for the ad SDK's Start.io adapter (com.service.adapter.startapp.StartAppAdapter): keeps
// its id, reaches no network.
package com.service.adapter.startapp;

import android.app.Activity;

import com.service.sdk.ad.common.AdAdapter;

public class StartAppAdapter implements AdAdapter {
    String appId;

    public void init(Activity activity, String appId) {
        this.appId = appId;
    }

    @Override
    public boolean isInitialized() {
        return appId != null;
    }
}
