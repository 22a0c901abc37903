/*
 * Shows the YouTube account and lets the user edit the broadcast title, description and privacy
 * held in YouTubeModel. Inputs are filled from the model in onStart, or from saved state after
 * recreation. An update button appears only when they differ from the model, a live event exists
 * and the title is non-empty. The button and the model's before-start callback both push the
 * inputs through updateLiveEvent. While started, the fragment listens to preference changes to
 * refresh the account name and inputs, and launches UpdateLiveEventAsyncTask when broadcast fields
 * change.
 */
package com.calnorel.gusher.youtube;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.R;
import com.calnorel.gusher.youtube.tasks.UpdateLiveEventAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class YouTubeChannelFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Saved-state keys, written only once the inputs are initialised, so a bundle without them
     * means reseeding from the model.
     */
    private static final String INSTANCE_INITIALIZED_KEY = "instance_initialized";
    private static final String TITLE_KEY = "broadcast_title";
    private static final String DESCRIPTION_KEY = "broadcast_description";
    private static final String PRIVACY_KEY = "broadcast_privacy";

    private YouTubeActivity activity;
    private YouTubeModel model;

    /**
     * True once the inputs hold values that should survive recreation, either restored from saved
     * state or set by setInputs when an account name exists. While false, every onStart reseeds
     * the inputs from the model.
     */
    private boolean instanceInitialized;
    private TextView emailText;
    private EditText titleInput;
    private EditText descriptionInput;
    private Spinner privacyStatusSpinner;
    private Button updateButton;
    private YouTubeStreamControlFragment streamControlFragment;

    /**
     * Shared by both text inputs. The null checks matter because text set in onCreateView can fire
     * it before onStart has fetched the model.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setUpdateButtonVisibility();
            if (model != null && titleInput != null) {
                final String targetTitle = titleInput.getText().toString();
                // Records whether the title has non-blank text, so a title of only spaces counts
                // as absent.
                model.setTitlePresent(targetTitle.trim().length() != 0);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a YouTubeActivity, and any other activity makes this cast throw.
        this.activity = (YouTubeActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_youtube_channel, container, false);

        emailText = result.findViewById(R.id.displayEmailText);

        titleInput = result.findViewById(R.id.titleInput);
        titleInput.addTextChangedListener(textWatcher);

        descriptionInput = result.findViewById(R.id.descriptionInput);
        descriptionInput.addTextChangedListener(textWatcher);

        // prepare spinner
        privacyStatusSpinner = result.findViewById(R.id.privacyStatusSpinner);
        // Entries follow PrivacyStatus.values() order, so a spinner position equals the status
        // ordinal. updateBroadcast and setUpdateButtonVisibility rely on that mapping.
        privacyStatusSpinner.setAdapter(new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_list_item_1, getPrivacyValues()));
        privacyStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setUpdateButtonVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // prepare button
        updateButton = result.findViewById(R.id.updateBroadcastButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBroadcast();
            }
        });

        // Restores unsent edits only when the previous instance had marked itself initialised;
        // otherwise onStart fills the inputs from the model.
        instanceInitialized = savedInstanceState != null
                && savedInstanceState.getBoolean(INSTANCE_INITIALIZED_KEY);

        if (instanceInitialized) {
            titleInput.setText(savedInstanceState.getString(TITLE_KEY));
            descriptionInput.setText(savedInstanceState.getString(DESCRIPTION_KEY));
            privacyStatusSpinner.setSelection(savedInstanceState.getInt(PRIVACY_KEY, 0));
        }

        // A new stream-control child is placed on each view creation, and replace swaps out any
        // fragment already in the container instead of stacking another.
        streamControlFragment = new YouTubeStreamControlFragment();
        getChildFragmentManager().beginTransaction().replace(
                R.id.streamControlContainer, streamControlFragment).commit();

        setUpdateButtonVisibility();
        return result;
    }

    private void updateBroadcast() {
        // The spinner position is turned back into a PrivacyStatus by ordinal, matching the
        // adapter order.
        model.updateLiveEvent(titleInput.getText().toString(),
                descriptionInput.getText().toString(),
                PrivacyStatus.values()[privacyStatusSpinner.getSelectedItemPosition()]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until initialised, so a recreated fragment without a chosen account
        // reloads from the model.
        if (instanceInitialized) {
            outState.putBoolean(INSTANCE_INITIALIZED_KEY, true);
            outState.putString(TITLE_KEY, titleInput.getText().toString());
            outState.putString(DESCRIPTION_KEY, descriptionInput.getText().toString());
            outState.putInt(PRIVACY_KEY, privacyStatusSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The model is fetched here, after the view exists, and kept across stop and start cycles.
        if (model == null) {
            model = YouTubeModel.getOrCreate(getActivity());
        }

        model.registerOnSharedPreferenceChangeListener(this);

        if (!instanceInitialized) {
            setInputs();
        }

        // Starting a stream first pushes whatever is in the inputs, so unsent edits go out with
        // it.
        model.setBeforeStreamStartListener(new YouTubeModel.BeforeStreamStartListener() {
            @Override
            public void onBeforeStart() {
                updateBroadcast();
            }
        });

        // prepare views
        chooseAccount();
        updateAccountName();
        setUpdateButtonVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering keeps preference callbacks from updating views while the fragment is
        // stopped.
        model.unregisterOnSharedPreferenceChangeListener(this);
        // onStart sets it again.
        model.setBeforeStreamStartListener(null);
    }

    private void chooseAccount() {
        showChoosingAccountDialog();
        Analytics.sendDefaultValueEvent(activity, "authorization", "chooseAccount", "label");
    }

    private void showChoosingAccountDialog() {
        if (!model.isLoggedIn() && activity != null) {
            activity.pickUserAccount();
        }
    }

    private List<String> getPrivacyValues() {
        List<String> result = new ArrayList<String>();
        for (PrivacyStatus status : PrivacyStatus.values()) {
            result.add(getString(status.getLabelResId()));
        }
        return result;
    }

    private void setUpdateButtonVisibility() {
        if (model != null && updateButton != null) {
            // Missing model values compare as empty strings. Example: model title "Show", input
            // "Show 2" and a live event id present make the button visible. Clearing the title
            // hides it through the length check even though it differs.
            String originalLiveEventTitle = model.getLiveEventTitle() != null ?
                    model.getLiveEventTitle() : "";
            String originalLiveEventDescription = model.getLiveEventDescription() != null ?
                    model.getLiveEventDescription() : "";
            // The stored privacy ordinal is compared with the spinner position, relying on the
            // adapter's values() order.
            int originalPrivacyStatus = model.getLiveEventPrivacyStatus().ordinal();

            boolean visibility = ((!originalLiveEventTitle.equals(titleInput.getText().toString()))
                    || (!originalLiveEventDescription.equals(descriptionInput.getText().toString()))
                    || (originalPrivacyStatus != privacyStatusSpinner.getSelectedItemPosition()))
                    && (model.getLiveEventId() != null)
                    && (titleInput.getText().length() > 0);

            updateButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    private void updateAccountName() {
        String accName = model.getAccountName();
        if (accName != null && accName.endsWith("@gmail.com")) {
            accName = accName.substring(0, accName.length() - 10);
        }
        emailText.setText(accName);
    }

    private void setInputs() {
        // Marks the fragment initialised only once an account exists, so before login each onStart
        // keeps reloading model values.
        if (model.getAccountName() != null) {
            instanceInitialized = true;
        }
        // Each setText fires the text watcher, which recomputes button visibility and the
        // title-present flag.
        titleInput.setText(model.getLiveEventTitle());
        descriptionInput.setText(model.getLiveEventDescription());
        privacyStatusSpinner.setSelection(model.getLiveEventPrivacyStatus().ordinal());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Compares the changed key against fixed names, and an account change only refreshes the
        // label.
        if ("account_name".equals(key)) {
            updateAccountName();
        } else if ("live_event_title".equals(key) ||
                "live_event_description".equals(key) ||
                "live_event_privacy".equals(key)) {
            // A title, description or privacy change overwrites the inputs, including unsent
            // edits. When a live event exists it also starts UpdateLiveEventAsyncTask with the
            // model.
            setInputs();
            // update
            if (model.getLiveEventId() != null) {
                new UpdateLiveEventAsyncTask(model, activity).execute();
            }
        }
    }
}
