/*
 * Click handler holding the fragment it was built with; each click asks it to create a new YouTube
 * broadcast through createLiveEvent.
 */
package com.calnorel.gusher.youtube;

import android.view.View;

/**
 * Forwards create-button clicks to createLiveEvent.
 */
class CreateClickListener implements View.OnClickListener {

    final YouTubeControlFragment fragment;

    CreateClickListener(YouTubeControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.createLiveEvent();
    }
}
