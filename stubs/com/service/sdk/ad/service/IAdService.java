// Stand-in for the ad SDK's ad service interface (com.service.sdk.ad.service.IAdService) and its
// load/show listeners.
package com.service.sdk.ad.service;

import android.app.Activity;

import com.service.sdk.ad.common.AdAdapter;
import com.service.sdk.ad.common.AdRotationType;

import java.util.List;

public interface IAdService {
    void init(Activity activity, List<? extends AdAdapter> adapters);

    void requestConsent();

    void setStrategy(AdRotationType rotationType);

    void load(LoadAdListener listener);

    void show(ShowAdListener listener);

    interface LoadAdListener {
        void onLoaded();

        void onLoadFailed(String message);
    }

    interface ShowAdListener {
        void onDisplayed();

        void onClicked();

        void onClosed();

        void onDisplayFailed(String message);

        void onReward();
    }
}
