/*
 * Lets the user enter a stream URL and shows a control panel for it. The URL and whether the
 * stream was active are read from private preferences in onStart and written back in onStop.
 * Service attachment and stream state changes both feed updateControls. While the stream state is
 * transitional, updateControls locks the input and shows the URL with its last path segment
 * masked; otherwise it restores the plain URL.
 */
package com.calnorel.gusher.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingFragment;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.twitch.TwitchStreamControlFragment;

public class CustomStreamFragment extends StreamingFragment {

    EditText urlInput;
    TwitchStreamControlFragment controlFragment;
    String streamUrl;
    /**
     * Last value passed to updateControls. Only a change in it touches the input, and onStop saves
     * it as streaming_active.
     */
    private boolean streamActive;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_custom, container, false);
        urlInput = v.findViewById(R.id.streamUrlInput);
        urlInput.addTextChangedListener(new StreamUrlTextWatcher(this));
        controlFragment = new TwitchStreamControlFragment();
        // The control panel is a child fragment placed in this fragment's own container, and a new
        // one replaces the old on each view creation.
        getChildFragmentManager().beginTransaction().replace(R.id.streamControlContainer,
                controlFragment).commit();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // prefs is created here, once the activity exists; onStart and onStop both read it, so it
        // must be set before they run.
        prefs = getActivity().getSharedPreferences("CustomStream", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamUrl = prefs.getString("stream_url", null);
        // The control panel gets the saved URL, which is null when nothing was stored yet.
        controlFragment.setStreamUrl(streamUrl);
        // updateControls touches the input only on a change, so an inactive start shows the URL here.
        if (!streamActive && streamUrl != null) {
            urlInput.setText(streamUrl);
        }
        // With no service yet, the flag saved in onStop decides; with a service, the streamer's
        // current state decides whether it is transitional.
        if (getService() == null) {
            updateControls(prefs.getBoolean("streaming_active", false));
        } else {
            updateControls(getService().getStreamer().getState().isTransitional());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // apply writes in the background. These two values are what onStart reads back the next
        // time the fragment starts.
        prefs.edit()
                .putString("stream_url", streamUrl)
                .putBoolean("streaming_active", streamActive)
                .apply();
    }

    @Override
    protected void onServiceAttached(StreamingService service) {
        updateControls(service.getStreamer().getState().isTransitional());
    }

    @Override
    public void onStateChanged(StreamState state) {
        updateControls(state.isTransitional());
    }

    /**
     * Acts only when active differs from streamActive, so repeated events with the same value
     * leave the visible text alone. Before onCreateView, urlInput is null and only the flag
     * changes.
     */
    private void updateControls(boolean active) {
        if (active != streamActive) {
            streamActive = active;
            if (urlInput != null) {
                urlInput.setEnabled(!active);
                urlInput.setText(active ? getMaskedStreamUrl() : streamUrl);
            }
        }
    }

    // Hides everything after the last '/' of an RTMP URL (the stream key).
    private String getMaskedStreamUrl() {
        if (streamUrl != null && streamUrl.length() >= 10
                && streamUrl.toLowerCase().startsWith("rtmp://")) {
            StringBuilder sb;
            int suffixIndex = streamUrl.lastIndexOf("/", streamUrl.length() - 1);
            sb = new StringBuilder(streamUrl.length());
            sb.append(streamUrl.substring(0, suffixIndex + 1));
            for (int i = 0; i < streamUrl.length() - suffixIndex - 1; ++i) {
                sb.append("●");
            }
            return sb.toString();
        } else {
            return streamUrl;
        }
    }
}
