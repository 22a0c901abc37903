/*
 * Runnable for the UI thread that shows the live-streaming-not-enabled dialog on the activity and
 * records a screen view for it.
 */
package com.calnorel.gusher.youtube;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.R;

class ShowLiveStreamingNotEnabledDialog implements Runnable {
    final YouTubeActivity activity;

    ShowLiveStreamingNotEnabledDialog(YouTubeActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.showMessageDialog(R.string.youtube_streaming_not_enabled_title, R.string.youtube_streaming_not_enabled_message);
        Analytics.sendScreenView(activity, "YouTube live streaming not enabled");
    }
}
