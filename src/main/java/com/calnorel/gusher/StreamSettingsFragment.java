/*
 * A subclass supplies the layout, the stream control fragment and the ChannelSettings.
 * onCreateView wires the views to that controller, onStart registers this fragment for preference
 * changes and login events and refreshes what is shown, and onStop unregisters it. Each changed
 * preference key decides which part is redrawn. The update button is re-evaluated whenever either
 * field changes, by comparing the typed text with the controller's values.
 */
package com.calnorel.gusher;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Base for the Twitch and Hitbox channel screens: the channel name, the status and game fields
 * with an update button, and the platform's stream control below them. The values come from the
 * ChannelSettings that createController returns and are shown again whenever they change.
 */
public abstract class StreamSettingsFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, ChannelListener {

    /**
     * Created anew in every onCreateView; the listeners that onStart registers on it are removed
     * in onStop.
     */
    protected ChannelSettings controller;
    protected StreamControlFragment controlFragment;
    private TextView nameText;
    private EditText statusInput;
    private EditText gameInput;
    private Button updateButton;
    /**
     * True only when the view was built from saved state, and cleared after the first onStart, so
     * later restarts reload the channel values over the fields.
     */
    private boolean inputsRestored;

    protected abstract int getLayoutId();
    protected abstract StreamControlFragment createControlFragment();
    protected abstract ChannelSettings createController();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        controller = createController();

        nameText = view.findViewById(R.id.channelNameText);
        statusInput = view.findViewById(R.id.channelStatusInput);
        gameInput = view.findViewById(R.id.gameInput);
        updateButton = view.findViewById(R.id.updateChannelButton);
        ChannelTextWatcher textWatcher = new ChannelTextWatcher(this);
        statusInput.addTextChangedListener(textWatcher);
        gameInput.addTextChangedListener(textWatcher);
        updateButton.setOnClickListener(new UpdateChannelClickListener(this));

        // After recreation the fields restore the user's unsent edits, so onStart keeps them.
        inputsRestored = savedInstanceState != null;

        controlFragment = createControlFragment();
        // replace keeps a single control fragment in the container. The commit runs later, but
        // updateStreamControlFragment hands the URLs to the new instance right away.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.streamControlContainer, controlFragment).commit();
        updateStreamControlFragment();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment keeps the reference the preferences hold only weakly.
        controller.addPreferenceListener(this);
        controller.addListener(this);
        showName();
        if (!inputsRestored) {
            showInputs();
        }
        inputsRestored = false;
        updateStreamControlFragment();
        // Runs after the fields are filled, so it compares against the values just shown.
        refreshUpdateButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        controller.removePreferenceListener(this);
        controller.removeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys other than the six handled here are ignored.
        if ("name".equals(key) || "display_name".equals(key)) {
            showName();
            // The Hitbox stream URL carries the name.
            updateStreamControlFragment();
        } else if ("channel_status".equals(key) || "game".equals(key)) {
            // A stored change replaces unsent edits with the channel's values.
            showInputs();
        } else if ("stream_key".equals(key) || "url".equals(key)) {
            updateStreamControlFragment();
        }
    }

    @Override
    public void onLoggedIn() {
        // After a login, the name, the fields and the URLs may all have changed, so all three are
        // reloaded and unsent edits are dropped.
        showName();
        showInputs();
        updateStreamControlFragment();
    }

    @Override
    public void onLoggedOut() {
        // A logout only reloads the URLs here; the name and the fields keep their last values.
        updateStreamControlFragment();
    }

    /**
     * Hands the stream URL and the public channel URL to the stream control.
     */
    protected void updateStreamControlFragment() {
        // Guards against calls that arrive before both the controller and the control fragment
        // exist.
        if (controlFragment != null && controller != null) {
            controlFragment.setStreamUrl(controller.getStreamUrl());
            controlFragment.setPublicUrl(controller.getUrl());
        }
    }

    private void showName() {
        if (nameText != null) {
            nameText.setText(controller.getDisplayName());
        }
    }

    private void showInputs() {
        // statusInput and gameInput are assigned together, so one check covers both. Each setText
        // fires the text watcher, so the button is also evaluated midway, with the new status and
        // the old game.
        if (statusInput != null) {
            statusInput.setText(controller.getChannelStatus());
            gameInput.setText(controller.getGame());
        }
        refreshUpdateButton();
    }

    /**
     * Sends the typed status and game to the channel.
     */
    final void updateChannel() {
        // The view must exist, as both fields are read without a null check.
        controller.updateChannel(statusInput.getText().toString(), gameInput.getText().toString());
    }

    /**
     * The button shows only while a field differs from the channel's value; a missing value
     * compares as "".
     */
    final void refreshUpdateButton() {
        if (updateButton != null && controller != null) {
            // Example: a null stored status and an empty status field compare equal, while a
            // stored game of "Chess" with "Chess 2" typed makes changed true and shows the button.
            String status = controller.getChannelStatus() != null ? controller.getChannelStatus() : "";
            String game = controller.getGame() != null ? controller.getGame() : "";
            boolean changed = !status.equals(statusInput.getText().toString())
                    || !game.equals(gameInput.getText().toString());
            // GONE also frees the button's space in the layout.
            updateButton.setVisibility(changed ? View.VISIBLE : View.GONE);
        }
    }
}
