/*
 * Drives a start/stop button and a status area from the streaming service's state. Subclasses
 * supply the layout, labels, enabled rule, status formatting and the start and stop actions. This
 * base wires the views, routes clicks by state, and refreshes button and status on state changes,
 * stream URL changes and service attach.
 */
package com.calnorel.gusher;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.calnorel.gusher.streaming.StreamState.LOW_BANDWIDTH_ERROR;
import static com.calnorel.gusher.streaming.StreamState.READY;
import static com.calnorel.gusher.streaming.StreamState.RECONNECTING;
import static com.calnorel.gusher.streaming.StreamState.STREAMING;
import static com.calnorel.gusher.streaming.StreamState.WAITING_FOR_PROJECTION;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnorel.gusher.ad.AdManager;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

/**
 * Base for the start/stop screen. The stream URL and public URL are cached here so they can be
 * pushed to the service once it attaches.
 */
public abstract class StreamControlFragment extends StreamingFragment {

    protected Button startStopButton;
    protected TextView statusText;
    protected TextView errorText;
    protected TextView errorTipText;
    protected String streamUrl;
    protected String publicUrl;
    protected AdManager adManager;

    protected abstract int getLayoutRes();
    protected abstract void updateStatusText(StreamStats stats);
    protected abstract boolean isButtonEnabled(StreamState state);
    protected abstract int getIdleLabel();
    protected abstract int getActiveLabel();
    protected abstract void startStream(StreamingService service, BroadcastControl streamer);
    protected abstract void stopStream(BroadcastControl streamer);

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value from getLayoutRes is used as the layout resource to inflate.
        View view = inflater.inflate(getLayoutRes(), container, false);

        startStopButton = view.findViewById(R.id.startStopButton);
        startStopButton.setOnClickListener(new StartStopClickListener(this));
        statusText = view.findViewById(R.id.statusText);
        errorText = view.findViewById(R.id.errorText);
        errorTipText = view.findViewById(R.id.errorTipText);
        adManager = new AdManager();
        adManager.init(getActivity());
        // May run before a service attaches, in which case the button shows the idle label and
        // stays disabled.
        refreshUi();
        return view;
    }

    /**
     * Package-private so StartStopClickListener can call it. READY or WAITING_FOR_PROJECTION start
     * the stream, and STREAMING, RECONNECTING or any state with a tip stop it. Any other state is
     * only reported as a non-fatal exception naming the state.
     */
    void onStartStopClicked() {
        StreamingService service = getService();
        // A click with no service or no attached activity is reported and then ignored.
        if (service == null) {
            Analytics.sendNonFatalException(getActivity(), "Start/Stop pressed when service == null");
            return;
        }
        if (getActivity() == null) {
            Analytics.sendNonFatalException(null, "Start/Stop pressed without activity?");
            return;
        }
        BroadcastControl streamer = service.getStreamer();

        StreamState state = streamer.getState();
        if (state == READY || state == WAITING_FOR_PROJECTION) {
            startStream(service, streamer);
        } else if (state == STREAMING || state == RECONNECTING || state.hasTip()) {
            stopStream(streamer);
        } else {
            Analytics.sendNonFatalException(getActivity(), "Start/Stop pressed in incorrect state: " + state);
        }
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
        if (getService() != null) {
            getService().setUrl(streamUrl);
        }
        refreshUi();
    }

    /**
     * Unlike setStreamUrl, this does not refresh the UI.
     */
    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
        if (getService() != null) {
            getService().setPublicUrl(publicUrl);
        }
    }

    /**
     * Refreshes first so the button reflects the new service's state, then pushes the cached URLs,
     * which stay null if their setters never ran.
     */
    @Override
    protected void onServiceAttached(StreamingService service) {
        refreshUi();
        service.setUrl(streamUrl);
        service.setPublicUrl(publicUrl);
        sendChannelScreenView();
    }

    /**
     * Records the Channel screen only when the service attaches outside STREAMING and
     * LOW_BANDWIDTH_ERROR, so attaching mid-stream adds no screen view.
     */
    private void sendChannelScreenView() {
        if (getService() != null) {
            StreamState state = getService().getStreamer().getState();
            if (state != STREAMING && state != LOW_BANDWIDTH_ERROR) {
                Analytics.sendScreenView(getActivity(), "Channel");
            }
        }
    }

    @Override
    public void onStateChanged(StreamState state) {
        refreshUi();
    }

    @Override
    public void onStatsUpdated(StreamStats stats) {
        // Stats updates touch only the status text, not the button.
        updateStatusText(stats);
    }

    /**
     * Passing null asks for a refresh without fresh stats; showStreamStatus then takes them from
     * the streamer.
     */
    private void refreshUi() {
        updateButton();
        updateStatusText(null);
    }

    protected void updateButton() {
        // refreshUi can run through setStreamUrl or a state change before onCreateView has created
        // the button.
        if (startStopButton == null) {
            return;
        }
        StreamingService service = getService();
        if (service == null || service.getStreamer() == null) {
            startStopButton.setText(getIdleLabel());
            startStopButton.setEnabled(false);
        } else {
            StreamState state = service.getStreamer().getState();
            // STOPPING, STOPPED and LOW_BANDWIDTH_ERROR keep the active label along with STREAMING
            // and RECONNECTING, and every other state shows the idle label. isButtonEnabled
            // decides separately whether the button can be clicked.
            switch (state) {
                case STREAMING:
                case RECONNECTING:
                case STOPPING:
                case STOPPED:
                case LOW_BANDWIDTH_ERROR:
                    startStopButton.setText(getActiveLabel());
                    break;
                default:
                    startStopButton.setText(getIdleLabel());
                    break;
            }
            startStopButton.setEnabled(isButtonEnabled(state));
        }
    }


    /**
     * Touches the three text views without null checks, so it must run only after onCreateView.
     */
    protected void showStreamStatus(StreamStats stats) {
        if (getService() == null || getService().getStreamer() == null) {
            statusText.setText(R.string.state_name_new);
        } else {
            StreamState state = getService().getStreamer().getState();
            StreamState recentError = getService().getStreamer().getRecentError();
            // A recorded error replaces the status line with its name and tip.
            if (recentError != null) {
                showErrorViews();
                errorText.setText(recentError.getNameResId());
                errorTipText.setText(recentError.getTipResId());
            } else {
                showStatusView();
                // Null stats, as refreshUi passes, are replaced by the streamer's latest.
                // Formatted stats follow the state name and a space only in STREAMING.
                if (stats == null) {
                    stats = getService().getStreamer().getStats();
                }
                if (state == STREAMING && stats != null) {
                    statusText.setText(getString(state.getNameResId()) + " " +
                            stats.format(getResources()));
                } else {
                    statusText.setText(state.getNameResId());
                }
            }
        }
    }

    /**
     * The two helpers toggle the same three views in opposite ways, so either the status line or
     * the error pair is visible.
     */
    protected void showErrorViews() {
        statusText.setVisibility(GONE);
        errorText.setVisibility(VISIBLE);
        errorTipText.setVisibility(VISIBLE);
    }

    protected void showStatusView() {
        statusText.setVisibility(VISIBLE);
        errorText.setVisibility(GONE);
        errorTipText.setVisibility(GONE);
    }
}
