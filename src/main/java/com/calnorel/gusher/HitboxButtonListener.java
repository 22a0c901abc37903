/*
 * Click listener that asks the given MainActivity to launch HitboxActivity and keeps no other
 * state.
 */
package com.calnorel.gusher;

import android.view.View;

import com.calnorel.gusher.hitbox.HitboxActivity;

class HitboxButtonListener implements View.OnClickListener {
    final MainActivity activity;

    HitboxButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.launchActivity(HitboxActivity.class);
    }
}
