/*
 * Drives a YouTube broadcast screen: it creates and ends the live event through background tasks,
 * starts the streamer to the event's stream URL, and reflects the live event state in its buttons
 * and status text. Background tasks and other code write the state into the YouTubeModel
 * preferences; this fragment, registered as a preference listener between onStart and onStop,
 * reacts to the changed key by refreshing buttons, the status and URLs. Button enabling combines
 * the live event state from the model with the streamer state passed in by the base class. A
 * streamer error other than low bandwidth, or removal of the event id, stops the streamer and
 * re-enables creation.
 */
package com.calnorel.gusher.youtube;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calnorel.gusher.AbstractStreamControlFragment;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;
import com.calnorel.gusher.youtube.tasks.CreateLiveEventAsyncTask;
import com.calnorel.gusher.youtube.tasks.EndLiveEventAsyncTask;
import com.calnorel.gusher.youtube.tasks.StartLiveEventAsyncTask;

public class YouTubeStreamControlFragment extends AbstractStreamControlFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private YouTubeModel model;
    private YouTubeActivity activity;

    private Button createButton;
    private Button endButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = super.onCreateView(inflater, container, savedInstanceState);

        createButton = ((Button) rv.findViewById(R.id.createButton));
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YouTubeStreamControlFragment.this.createLiveEvent();
            }
        });

        endButton = rv.findViewById(R.id.endButton);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YouTubeStreamControlFragment.this.endLiveEvent();
            }
        });

        updateButton();
        return rv;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        activity = (YouTubeActivity) context;
        model = YouTubeModel.getOrCreate(context);
        setPublicUrl(model.getPublicUrl());
        updateStreamUrl();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so no callbacks arrive while the fragment is
        // stopped.
        model.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        model.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_youtube_stream_control;
    }

    @Override
    protected int getStartButtonText() {
        return R.string.youtube_start_broadcasting_button;
    }

    @Override
    protected void startStreamingAction(StreamingService service, BroadcastControl broadcastManager) {
        String streamUrl = model.getStreamUrl();
        if (streamUrl == null || streamUrl.length() <= 0) {
            return;
        }
        Log.i("StartBroadcast", "On");
        updateStreamUrl();
        setPublicUrl(model.getPublicUrl());
        broadcastManager.start(streamUrl);
        if(model.getLiveEventState() != LiveEventState.LIVE) {
            new StartLiveEventAsyncTask(model, activity, getService()).execute();
        }

    }

    @Override
    protected void stopStreamingAction(BroadcastControl broadcastManager) {
        Log.i("StartBroadcast", "Off");
        broadcastManager.stop();
    }

    /**
     * The recent error is cleared before the task runs so the status text stops showing the
     * previous attempt's error, and the create button is disabled so a second click cannot start a
     * duplicate task; updateButton re-enables it once the state returns to READY or an error.
     */
    private void createLiveEvent() {
        adManager.load();
        getService().getStreamer().reset();
        updateButton();
        model.notifyBeforeStreamStart();
        model.setLiveEventRecentError(null);
        createButton.setEnabled(false);
        new CreateLiveEventAsyncTask(model, activity).execute();
    }

    /**
     * The end button is disabled until a state change refreshes it, so the end task cannot be
     * launched twice.
     */
    private void endLiveEvent() {
        adManager.load();
        updateButton();
        if (endButton != null) {
            endButton.setEnabled(false);
        }
        new EndLiveEventAsyncTask(model, activity).execute();
    }

    /**
     * Called when the event id disappears or the streamer reports a serious error; both sides are
     * null-checked because this can run before the service is bound.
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
    protected boolean isButtonEnabled(StreamState state) {
        //button can be enabled if there is live event and recorder is initialized
        LiveEventState liveEventState = model.getLiveEventState();
        return (liveEventState == LiveEventState.LIVE
                || liveEventState == LiveEventState.READY
                || liveEventState.isError())
                && (state == StreamState.READY
                || state == StreamState.STREAMING
                || state == StreamState.WAITING_FOR_PROJECTION
                || state == StreamState.RECONNECTING
                || state.hasTip());
    }

    @Override
    protected void updateStatusText(StreamStats broadcastStats) {
        if (statusText == null) {
            return;
        }
        LiveEventState liveEventState = model.getLiveEventState();
        LiveEventState liveEventRecentError = model.getLiveEventRecentError();
        StreamingService service = getService();
        StreamState recentErrorState = (service != null && service.getStreamer() != null) ? service.getStreamer().getRecentError() : null;
        if (recentErrorState == null || recentErrorState == StreamState.LOW_BANDWIDTH_ERROR) {
            if (liveEventRecentError != null) {
                setStatusVisibilityError();
                errorText.setText(liveEventRecentError.getNameRes());
                errorTipText.setText("");
            } else if (liveEventState == LiveEventState.LIVE
                    || liveEventState == LiveEventState.READY) {
                showStreamStatus(broadcastStats);
            } else if (liveEventState.isError()) {
                setStatusVisibilityError();
                errorText.setText(liveEventState.getNameRes());
                errorTipText.setText("");
            } else {
                setStatusVisibilityNormal();
                if (liveEventState.isUserVisibleState()) {
                    statusText.setText(liveEventState.getNameRes());
                }
            }

        } else {
            showStreamStatus(broadcastStats);
        }
    }

    @Override
    public void onStateChanged(StreamState state) {
        super.onStateChanged(state);
        StreamState recentErrorState = getService().getStreamer().getRecentError();
        // Low bandwidth alone never stops streaming; any other tip state, or another recorded
        // streamer error, does.
        if ((state.hasTip() && state != StreamState.LOW_BANDWIDTH_ERROR)
                || (recentErrorState != null && recentErrorState != StreamState.LOW_BANDWIDTH_ERROR)) {
            stopStreaming();
        }
    }

    @Override
    protected void updateButton() {
        super.updateButton();
        if (createButton != null && endButton != null) {
            LiveEventState liveEventState = model.getLiveEventState();
            if (liveEventState == LiveEventState.READY
                    || liveEventState.isError()) {
                createButton.setEnabled(model.isTitlePresent());
            }
            // An event id decides which button is offered: none shows create and hides the base
            // start button, one shows start and allows ending.
            if (model.getLiveEventId() == null) {
                button.setVisibility(View.GONE);
                createButton.setVisibility(View.VISIBLE);
                endButton.setEnabled(false);
            } else {
                button.setVisibility(View.VISIBLE);
                createButton.setVisibility(View.GONE);
                endButton.setEnabled(true);
            }
            // Checked after the id branch, which would otherwise re-enable the end button while
            // ending is in progress.
            if (model.getLiveEventState() == LiveEventState.ENDING) {
                endButton.setEnabled(false);
            }
        }
    }

    private void updateStreamUrl() {
        // The URL is shown only while the event is LIVE, so a URL stored for an event that has not
        // started stays hidden.
        setStreamUrl(model.getLiveEventState() == LiveEventState.LIVE ? model.getStreamUrl() : null);
    }

    @Override
    protected int getStopButtonText() {
        // While the event is still STARTING the stop button keeps the start label.
        if (model.getLiveEventState() == LiveEventState.STARTING) {
            return getStartButtonText();
        }
        return R.string.youtube_stop_broadcasting_button;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A state change can alter the buttons, the status and whether the stream URL is shown, so
        // all three are refreshed.
        if (YouTubeModel.LIVE_EVENT_STATE.equals(key)) {
            updateButton();
            updateStatusText(null);
            updateStreamUrl();
        } else if (YouTubeModel.STREAM_URL.equals(key)) {
            updateButton();
        } else if (YouTubeModel.LIVE_EVENT_ID.equals(key)) {
            // The options menu is rebuilt because the event id has just appeared or been cleared.
            activity.invalidateOptionsMenu();
            String liveEventId = model.getLiveEventId();
            updateButton();
            if (liveEventId == null) {
                stopStreaming();
            } else {
                setPublicUrl(model.getPublicUrl());
            }
        } else if(YouTubeModel.LIVE_EVENT_TITLE_PRESENT.equals(key)) {
            updateButton();
        }
    }
}
