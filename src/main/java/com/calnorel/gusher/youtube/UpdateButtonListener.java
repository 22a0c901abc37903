/*
 * Click handler that saves the fragment's title, description and privacy fields to the YouTube
 * preferences.
 */
package com.calnorel.gusher.youtube;

import android.view.View;

class UpdateButtonListener implements View.OnClickListener {
    final LiveEventFragment fragment;

    UpdateButtonListener(LiveEventFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.updateBroadcast();
    }
}
