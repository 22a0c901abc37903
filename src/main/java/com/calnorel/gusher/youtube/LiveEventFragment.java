/*
 * Edits the title, description and privacy of the current YouTube live event, kept in step with
 * YouTubePrefs. The form is restored from saved state after recreation, or otherwise filled from
 * prefs on each start until initialized. Privacy changes re-evaluate whether the update button
 * shows, and pressing it writes the fields back to prefs. Prefs changes to the event keys reload
 * the form and, when an event id exists, start UpdateEventTask. A YouTubeControlFragment child is
 * placed in the layout.
 */
package com.calnorel.gusher.youtube;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.R;
import com.calnorel.gusher.youtube.task.UpdateEventTask;

import java.util.ArrayList;
import java.util.List;

public class LiveEventFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onStart, so it is null from onCreateView until the first onStart.
     */
    YouTubePrefs prefs;

    private EditText descriptionInput;
    EditText titleInput;
    private Spinner privacySpinner;
    private Button updateButton;
    private TextView emailText;

    private YouTubeControlFragment streamControlFragment;
    /**
     * True once the form has been restored from saved state or loaded from prefs while an account
     * name exists. While false, every onStart reloads the fields from prefs.
     */
    private boolean initialized;
    private TextWatcher textWatcher = new FormTextWatcher(this);
    private YouTubeActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (YouTubeActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_youtube_channel, container, false);

        emailText = root.findViewById(R.id.displayEmailText);

        titleInput = root.findViewById(R.id.titleInput);
        titleInput.addTextChangedListener(textWatcher);

        descriptionInput = root.findViewById(R.id.descriptionInput);
        descriptionInput.addTextChangedListener(textWatcher);

        privacySpinner = root.findViewById(R.id.privacyStatusSpinner);
        // Entries follow PrivacyStatus.values(), so a spinner position equals the enum ordinal;
        // updateBroadcast, refreshUpdateButton and loadFromBroadcast rely on that.
        privacySpinner.setAdapter(new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                getPrivacyLabels()));
        privacySpinner.setOnItemSelectedListener(new PrivacySpinnerListener(this));

        updateButton = root.findViewById(R.id.updateBroadcastButton);
        updateButton.setOnClickListener(new UpdateButtonListener(this));

        // Saved values are restored only if the earlier instance was initialized; otherwise
        // onStart fills the form from prefs.
        initialized = savedInstanceState != null
                && savedInstanceState.getBoolean("instance_initialized");
        if (initialized) {
            titleInput.setText(savedInstanceState.getString("broadcast_title"));
            descriptionInput.setText(savedInstanceState.getString("broadcast_description"));
            privacySpinner.setSelection(savedInstanceState.getInt("broadcast_privacy", 0));
        }

        // A new control fragment replaces the container's content each time the view is created.
        streamControlFragment = new YouTubeControlFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.streamControlContainer, streamControlFragment)
                .commit();

        // prefs may still be null here, in which case this does nothing until onStart
        // calls it again.
        refreshUpdateButton();

        return root;
    }

    final void updateBroadcast() {
        // The spinner position maps back to PrivacyStatus by ordinal; the views must exist, so
        // this needs onCreateView to have run first.
        prefs.setLiveEventDetails(
                titleInput.getText().toString(),
                descriptionInput.getText().toString(),
                PrivacyStatus.values()[privacySpinner.getSelectedItemPosition()]);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // An uninitialized form is not saved, so after recreation it is loaded from prefs again.
        if (initialized) {
            out.putBoolean("instance_initialized", true);

            out.putString("broadcast_title", titleInput.getText().toString());
            out.putString("broadcast_description", descriptionInput.getText().toString());
            out.putInt("broadcast_privacy", privacySpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (prefs == null) {
            prefs = YouTubePrefs.getInstance(getActivity());
        }
        // Registered here and removed in onStop, so prefs changes reach the form only while it is
        // started.
        prefs.registerPrefsListener(this);

        if (!initialized) {
            loadFromBroadcast();
        }
        prefs.setCallback(new BroadcastChangeListener(this));
        // Opens the account picker only when no account is set, but sends the analytics event on
        // every start.
        chooseAccount();
        showAccountName();

        refreshUpdateButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterPrefsListener(this);
        // onStart sets it again.
        prefs.setCallback(null);
    }

    private void chooseAccount() {
        requestAccountPick();
        Analytics.sendDefaultValueEvent(activity, "authorization", "chooseAccount", "label");
    }

    private void requestAccountPick() {
        if (!prefs.hasAccount() && activity != null) {
            activity.pickUserAccount();
        }
    }

    private List<String> getPrivacyLabels() {
        List<String> options = new ArrayList<>();
        for (PrivacyStatus priv : PrivacyStatus.values()) {
            options.add(getString(priv.getLabelResId()));
        }
        return options;
    }

    final void refreshUpdateButton() {
        // Shows the button only when a live event id exists, the title field is not empty, and at
        // least one field differs from prefs; a null stored title or description is compared as
        // "". Example: stored title "Show" and field "Show", with the same description and
        // privacy, keep it hidden; typing "Show 2" shows it; clearing the title hides it.
        if (prefs != null && updateButton != null) {
            String currentTitle = prefs.getLiveEventTitle()!=null ? prefs.getLiveEventTitle() : "";
            String currentDescription = prefs.getLiveEventDescription()!=null ? prefs.getLiveEventDescription() : "";
            int currentPrivacy = prefs.getPrivacy().ordinal();

            boolean enable =
                    !(currentTitle.equals(titleInput.getText().toString())
                            && currentDescription.equals(descriptionInput.getText().toString())
                            && currentPrivacy == privacySpinner.getSelectedItemPosition())
                            && prefs.getLiveEventId() != null
                            && titleInput.getText().length() > 0;

            updateButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    private void showAccountName() {
        String accountName = prefs.getAccountName();
        if (accountName != null && accountName.endsWith("@gmail.com")) {
            accountName = accountName.substring(0, accountName.length() - "@gmail.com".length());
        }
        emailText.setText(accountName);
    }

    private void loadFromBroadcast() {
        if (prefs.getAccountName() != null) {
            initialized = true;
        }

        // Overwrites any unsaved edits in the form.
        titleInput.setText(prefs.getLiveEventTitle());
        descriptionInput.setText(prefs.getLiveEventDescription());
        privacySpinner.setSelection(prefs.getPrivacy().ordinal());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are matched as literal strings, so these branches only react if YouTubePrefs stores
        // under these exact names.
        if("account_name".equals(key)) {
            showAccountName();
        } else if("live_event_title".equals(key)
                || "live_event_description".equals(key)
                || "live_event_privacy".equals(key)) {
            loadFromBroadcast();
            // Each matching key change starts its own UpdateEventTask.
            if(prefs.getLiveEventId()!=null) {
                new UpdateEventTask(prefs, activity).execute();
            }
        }
    }
}
