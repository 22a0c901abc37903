/*
 * Click handler that asks the MainActivity it holds to open TwitchActivity whenever the bound view
 * is clicked.
 */
package com.calnorel.gusher;

import android.view.View;

import com.calnorel.gusher.twitch.TwitchActivity;

class TwitchButtonListener implements View.OnClickListener {

    final MainActivity mainActivity;

    TwitchButtonListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        mainActivity.launchActivity(TwitchActivity.class);
    }
}
