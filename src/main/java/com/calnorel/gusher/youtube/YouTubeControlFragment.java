/*
 * Drives YouTube broadcasting from the stream control screen. The create, start/stop and end
 * buttons start background tasks, and those tasks report progress by writing broadcast state into
 * YouTubePrefs. Between onStart and onStop the fragment listens for those preference changes and
 * redraws buttons, status text and URLs from them, so prefs is the state shared between the UI and
 * the tasks. onAttach runs before onCreateView, which matters because button setup reads prefs.
 * Streamer state changes arrive separately through onStateChanged and can stop streaming on
 * errors.
 */
package com.calnorel.gusher.youtube;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamControlFragment;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;
import com.calnorel.gusher.youtube.task.CreateEventTask;
import com.calnorel.gusher.youtube.task.EndEventTask;
import com.calnorel.gusher.youtube.task.StartStreamTask;

public class YouTubeControlFragment extends StreamControlFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Button createButton;

    private Button endButton;

    /**
     * Cast from the host in onAttach; a host of any other type throws ClassCastException there.
     */
    private YouTubeActivity activity;

    private YouTubePrefs prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        assert view != null;

        createButton = view.findViewById(R.id.createButton);
        createButton.setOnClickListener(new CreateClickListener(YouTubeControlFragment.this));

        endButton = view.findViewById(R.id.endButton);
        endButton.setOnClickListener(new EndClickListener(YouTubeControlFragment.this));

        // Sets initial visibility and enabled state from the stored broadcast state before the
        // view is shown.
        updateButton();

        return view;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_youtube_stream_control;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (YouTubeActivity) activity;
        // Process-wide instance; updateButton, the click handlers and the preference listener all
        // read it.
        this.prefs = YouTubePrefs.getInstance(activity);

        setPublicUrl(prefs.getWatchUrl());
        refreshStreamUrl();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preference changes are received only while started; onStop unregisters, so a stopped
        // fragment gets no callbacks.
        prefs.registerPrefsListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterPrefsListener(this);
    }

    @Override
    protected void startStream(StreamingService service, BroadcastControl control) {
        final String url = prefs.getStreamUrl();
        // With a missing or empty stored ingest URL the start request does nothing.
        if (url != null && url.length() > 0) {
            refreshStreamUrl();
            setPublicUrl(prefs.getWatchUrl());

            control.start(url);

            // The encoder is started first; StartStreamTask then retries the live transition until
            // the ingest sees an active stream.
            if (prefs.getLiveEventState() != BroadcastState.LIVE) {
                // broadcast not yet live
                new StartStreamTask(prefs, activity, getService()).execute();
            }
        }
    }

    @Override
    protected void stopStream(BroadcastControl control) {
        control.stop();
    }

    final void createLiveEvent() {
        getService().getStreamer().reset();
        updateButton();

        prefs.fireCallback();
        // Clearing the latched error lets the new task's states reach prefs; while an error is
        // latched, setLiveEventState drops incoming error states and updateStatusText shows the
        // old error.
        prefs.setRecentError(null);
        // Stays disabled until updateButton re-enables it in READY or an error state, which
        // CreateEventTask reaches when it finishes.
        createButton.setEnabled(false);
        new CreateEventTask(prefs, activity).execute();
    }

    final void endLiveEvent() {
        updateButton();

        if (endButton != null) {
            // EndEventTask publishes ENDING, which updateButton also treats as disabled, and then
            // clears the live id.
            endButton.setEnabled(false);
        }
        new EndEventTask(prefs, activity).execute();
    }

    /**
     * Called when the live id is cleared or the streamer hits an error; the null checks allow
     * calls before the view exists or while getService() returns null.
     */
    public void stopStreaming() {
        if (createButton != null) {
            createButton.setEnabled(true);
        }
        if (getService() != null && getService().getStreamer() != null) {
            getService().getStreamer().stop();
        }
    }

    @Override
    protected boolean isButtonEnabled(StreamState streamState) {
        BroadcastState broadcastState = prefs.getLiveEventState();

        // Example: a broadcast in READY with the stream in STREAMING enables the button; a
        // broadcast in CREATING disables it whatever the stream state.
        return (broadcastState == BroadcastState.LIVE || broadcastState == BroadcastState.READY || broadcastState.isError()) &&
                (streamState == StreamState.READY || streamState == StreamState.STREAMING || streamState == StreamState.WAITING_FOR_PROJECTION || streamState == StreamState.RECONNECTING || streamState.hasTip());
    }

    /**
     * Priority order: an active streamer error other than low bandwidth, then the latched
     * error, then LIVE/READY status, then the current error state, then the state's own label if
     * it has one. stats is null when called from the preference listener.
     */
    @Override
    protected void updateStatusText(StreamStats stats) {

        if (statusText != null) {
            BroadcastState broadcastState = prefs.getLiveEventState();
            BroadcastState lastError = prefs.getRecentError();

            StreamState streamState = null;
            StreamingService service = getService();
            if (service != null && service.getStreamer() != null) {
                streamState = service.getStreamer().getRecentError();
            }

            if (streamState != null && streamState != StreamState.LOW_BANDWIDTH_ERROR) {
                showStreamStatus(stats);
            } else if (lastError != null) {
                // Example: latched ERROR_NETWORK with stored state READY shows the network error,
                // not the READY status, until a CONNECTED state clears the latch.
                showErrorViews();
                errorText.setText(lastError.getLabelResId());
                errorTipText.setText("");
            } else if (broadcastState == BroadcastState.LIVE || broadcastState == BroadcastState.READY) {
                showStreamStatus(stats);
            } else if (broadcastState.isError()) {
                showErrorViews();
                errorText.setText(broadcastState.getLabelResId());
                errorTipText.setText("");
            } else {
                showStatusView();
                if (broadcastState.hasLabel()) {
                    statusText.setText(broadcastState.getLabelResId());
                }
            }
        }
    }

    @Override
    public void onStateChanged(StreamState state) {
        super.onStateChanged(state);

        StreamingService service = getService();
        // Assumes a service with a streamer, since both are dereferenced directly here.
        StreamState recentError = service.getStreamer().getRecentError();

        // Streaming stops on a tip-carrying state other than low bandwidth, or on any recorded error
        // other than low bandwidth.
        if (state.hasTip() && state != StreamState.LOW_BANDWIDTH_ERROR ||
                recentError != null && recentError != StreamState.LOW_BANDWIDTH_ERROR) {
            stopStreaming();
        }
    }

    @Override
    protected void updateButton() {
        super.updateButton();

        if (createButton != null && endButton != null) {
            BroadcastState state = prefs.getLiveEventState();

            // In other states the create button keeps whatever createLiveEvent or
            // stopStreaming last set.
            if (state == BroadcastState.READY || state.isError()) {
                createButton.setEnabled(prefs.getLiveEventTitlePresent());
            }

            // only allow to create a new broadcast when currently no live broadcast is present
            if (prefs.getLiveEventId() == null) {
                // With no live id the create button takes the place of start/stop; once
                // CreateEventTask stores an id, start/stop shows instead.
                startStopButton.setVisibility(View.GONE);
                createButton.setVisibility(View.VISIBLE);
                endButton.setEnabled(false);
            } else {
                startStopButton.setVisibility(View.VISIBLE);
                createButton.setVisibility(View.GONE);
                endButton.setEnabled(true);
            }

            // ENDING overrides the branch above, so the end button cannot be pressed again while
            // EndEventTask runs.
            if (prefs.getLiveEventState() == BroadcastState.ENDING) {
                endButton.setEnabled(false);
            }
        }
    }

    private void refreshStreamUrl() {
        // The stream URL is shown only while the broadcast is LIVE; any other state hides it with
        // null.
        setStreamUrl(prefs.getLiveEventState() == BroadcastState.LIVE ? prefs.getStreamUrl() : null);
    }

    @Override
    protected int getIdleLabel() {
        return R.string.youtube_start_broadcasting_button;
    }

    @Override
    protected int getActiveLabel() {
        // While STARTING the button keeps the idle label, so it reads as start until
        // StartStreamTask reaches LIVE.
        return prefs.getLiveEventState() == BroadcastState.STARTING ? getIdleLabel() : R.string.youtube_stop_broadcasting_button;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys must match the literal names YouTubePrefs writes; any other key is ignored.
        if ("live_event_state".equals(key)) {
            updateButton();
            updateStatusText(null);
            refreshStreamUrl();
        } else if ("stream_url".equals(key)) {
            updateButton();
        } else if ("live_event_id".equals(key)) {
            activity.invalidateOptionsMenu();
            // Reads the value just written, so null means EndEventTask or reset cleared the id.
            String oldLiveId = prefs.getLiveEventId();

            updateButton();
            if (oldLiveId == null) {
                // broadcast ended
                stopStreaming();
            } else {
                // new broadcast created
                setPublicUrl(prefs.getWatchUrl());
            }
        } else if ("live_event_title_present".equals(key)) {
            updateButton();
        }
    }
}
