/*
 * Login form. The sign-in button's listener calls submitLogin, which reads both text fields and
 * starts an auth task on the shared session. A successful reply stores a token in the session,
 * whose login notification lets the activity swap to the channel screen.
 */
package com.calnorel.gusher.hitbox;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.R;
import com.calnorel.gusher.hitbox.api.HitboxAuthTask;

public class HitboxAuthFragment extends Fragment {

    private Button signInButton;
    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hitbox_auth, container, false);
        signInButton = v.findViewById(R.id.hitbox_sign_in);
        signInButton.setOnClickListener(new HitboxSignInListener(this));
        usernameInput = v.findViewById(R.id.hitbox_username);
        passwordInput = v.findViewById(R.id.hitbox_password);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreenView(getActivity(), "Hitbox Auth");
    }

    final void submitLogin() {
        // Both fields are read here on the UI thread, before the task starts, so the background
        // request never touches the views.
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        // The cast requires the host to be HitboxActivity; any other host throws
        // ClassCastException.
        new HitboxAuthTask(HitboxSession.getInstance(getActivity()),
                (HitboxActivity) getActivity(), username, password).execute();
    }

}
