/*
 * Runnable for the UI thread that shows the invalid scheduled start time dialog on the activity
 * and records a screen view for it.
 */
package com.calnorel.gusher.youtube;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.R;

class ShowInvalidStartTimeDialog implements Runnable {
    final YouTubeActivity activity;

    ShowInvalidStartTimeDialog(YouTubeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showMessageDialog(R.string.youtube_invalid_start_time_title, R.string.youtube_invalid_start_time_message);
        Analytics.sendScreenView(activity, "YouTube: invalid Event scheduled start time");
    }
}
