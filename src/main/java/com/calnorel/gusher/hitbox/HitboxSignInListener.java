package com.calnorel.gusher.hitbox;

import android.view.View;

/**
 * Forwards sign-in button clicks to the fragment's submitLogin.
 */
class HitboxSignInListener implements View.OnClickListener {

    final HitboxAuthFragment fragment;

    HitboxSignInListener(HitboxAuthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.submitLogin();
    }

}
