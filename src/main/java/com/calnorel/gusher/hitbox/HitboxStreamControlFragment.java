package com.calnorel.gusher.hitbox;

import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamControlFragment;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

public class HitboxStreamControlFragment extends StreamControlFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_stream_control;
    }

    @Override
    protected void stopStream(BroadcastControl streamer) {
        streamer.stop();
    }

    @Override
    protected void startStream(StreamingService service, BroadcastControl streamer) {
        // Starts the stream with the stream URL from the base fragment.
        streamer.start(streamUrl);
    }

    /**
     * Disabled until a stream URL is set; after that, enabled only in these states or when the state
     * carries a tip.
     */
    @Override
    protected boolean isButtonEnabled(StreamState state) {
        return streamUrl != null && streamUrl.length() > 0 && (state == StreamState.READY
                || state == StreamState.STREAMING
                || state == StreamState.WAITING_FOR_PROJECTION
                || state == StreamState.RECONNECTING
                || state.hasTip());
    }

    @Override
    protected int getIdleLabel() {
        return R.string.start_broadcasting_button;
    }

    @Override
    protected int getActiveLabel() {
        return R.string.stop_broadcasting_button;
    }

    @Override
    protected void updateStatusText(StreamStats stats) {
        // statusText is null until the view exists; then nothing is shown.
        if (statusText != null) {
            showStreamStatus(stats);
        }
    }

}
