package com.calnorel.gusher.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingFragment;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.twitch.TwitchStreamControlFragment;

public class CustomFragment extends StreamingFragment {
    /**
     * Each character after the last slash is replaced by one of these while streaming, so masked
     * text always ends with it when that segment is non-empty.
     */
    private static final String MASK_CHAR = "●";
    private static final String SHARED_PREFERENCE_NAME = "CustomStream";
    private static final String STREAM_URL_KEY = "stream_url";
    private static final String STREAMING_ACTIVE_KEY = "streaming_active";
    private TwitchStreamControlFragment streamControlFragment;

    /**
     * Unmasked URL, as last typed or loaded; this field, not the input's text, is what gets saved
     * and sent to the control fragment.
     */
    private String streamUrl;
    private boolean streamingActive;

    private EditText streamUrlInput;
    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_custom, container, false);

        streamUrlInput = rootView.findViewById(R.id.streamUrlInput);

        // text ending with the mask character is the masked URL shown while broadcasting,
        // so it is not taken as the stream URL
        streamUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String url = s.toString();
                if (url.endsWith(MASK_CHAR)) return;
                streamUrl = url;
                if (!streamUrl.startsWith("rtmp://")) {
                    streamUrlInput.setError(getString(R.string.custom_no_rtmp_error));
                } else {
                    streamUrlInput.setError(null);
                }
                streamControlFragment.setStreamUrl(streamUrl);
            }
        });

        streamControlFragment = new TwitchStreamControlFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.streamControlContainer, streamControlFragment).commit();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onStart and onStop both use this field, so they rely on the preferences being opened
        // here first.
        sharedPreferences = getActivity().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamUrl = sharedPreferences.getString(STREAM_URL_KEY, null);
        streamControlFragment.setStreamUrl(streamUrl);
        // setStreamActive touches the input only on a change, so an inactive start shows the URL here.
        if (!streamingActive && streamUrl != null) streamUrlInput.setText(streamUrl);

        //if service is running then we restore streaming state from the streamer.
        //If not, then we will set it from preferences.
        if (getService() == null) {
            setStreamActive(sharedPreferences.getBoolean(STREAMING_ACTIVE_KEY, false));
        } else {
            setStreamActive(getService().getStreamer().getState().isTransitional());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving the flag lets a later onStart with no service attached restore the masked,
        // disabled input.
        sharedPreferences.edit().putString(STREAM_URL_KEY, streamUrl).putBoolean(STREAMING_ACTIVE_KEY, streamingActive).apply();
    }

    @Override
    protected void onServiceAttached(StreamingService service) {
        setStreamActive(service.getStreamer().getState().isTransitional());
    }

    @Override
    public void onStateChanged(StreamState state) {
        setStreamActive(state.isTransitional());
    }

    /**
     * Setting the masked text fires the watcher, which ignores it because of the trailing mask
     * character. Setting the plain URL fires it too, which re-sends the same URL to the control
     * fragment.
     */
    private void setStreamActive(boolean active) {
        if (active == streamingActive) return;
        streamingActive = active;
        if (streamUrlInput != null) {
            streamUrlInput.setEnabled(!streamingActive);
            streamUrlInput.setText(streamingActive ? getMaskedUrl() : streamUrl);
        }
    }

    private String getMaskedUrl() {
        if (streamUrl == null || streamUrl.length() < 10) return streamUrl;
        if (!streamUrl.toLowerCase().startsWith("rtmp://")) return streamUrl;
        int startPos = streamUrl.lastIndexOf("/", streamUrl.length() - 1);
        StringBuilder sb = new StringBuilder(streamUrl.length());
        sb.append(streamUrl.substring(0, startPos + 1));
        for (int i = 0; i < streamUrl.length() - startPos - 1; i++) {
            sb.append(MASK_CHAR);
        }
        return sb.toString();
    }
}
