package com.calnorel.gusher;

import android.view.View;

/**
 * Starts the streaming service through MainActivity.startStreamingService when clicked.
 */
class StartButtonListener implements View.OnClickListener {
    final MainActivity activity;

    StartButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startStreamingService();
    }
}
