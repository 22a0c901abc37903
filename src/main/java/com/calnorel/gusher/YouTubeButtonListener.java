/*
 * Click handler that asks the MainActivity it holds to open YouTubeActivity whenever the bound
 * view is clicked.
 */
package com.calnorel.gusher;

import android.view.View;

import com.calnorel.gusher.youtube.YouTubeActivity;

class YouTubeButtonListener implements View.OnClickListener {

    final MainActivity mainActivity;

    YouTubeButtonListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        mainActivity.launchActivity(YouTubeActivity.class);
    }
}
