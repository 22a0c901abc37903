/*
 * Click listener that asks the given MainActivity to launch CustomActivity and keeps no other
 * state.
 */
package com.calnorel.gusher;

import android.view.View;

import com.calnorel.gusher.custom.CustomActivity;

class CustomButtonListener implements View.OnClickListener {
    final MainActivity activity;

    CustomButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.launchActivity(CustomActivity.class);
    }
}
