package com.calnorel.gusher.youtube;

import android.view.View;

/**
 * Forwards end-button clicks to endLiveEvent, which starts EndEventTask.
 */
class EndClickListener implements View.OnClickListener {

    final YouTubeControlFragment fragment;

    EndClickListener(YouTubeControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.endLiveEvent();
    }
}
