/*
 * Runnable for the UI thread that shows the user-blocked-from-streaming dialog on the activity and
 * records a screen view for it.
 */
package com.calnorel.gusher.youtube;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.R;

class ShowUserBlockedDialog implements Runnable {
    final YouTubeActivity activity;

    ShowUserBlockedDialog(YouTubeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showMessageDialog(R.string.youtube_user_blocked_title, R.string.youtube_user_blocked_message);
        Analytics.sendScreenView(activity, "YouTube: user blocked from streaming");
    }
}
