/*
 * Twitch stream controls: starts broadcasting to the ingest URL held in streamUrl, stops the
 * broadcaster, and decides when the start/stop button can be pressed. It also supplies the status
 * text, layout and labels to StreamControlFragment.
 */
package com.calnorel.gusher.twitch;

import android.util.Log;

import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamControlFragment;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

public class TwitchStreamControlFragment extends StreamControlFragment {

    @Override
    protected void stopStream(BroadcastControl streamer) {
        Log.i("StartBroadcast", "Off");

        streamer.stop();
    }

    @Override
    protected void startStream(
            StreamingService streamingService,
            BroadcastControl streamer) {

        Log.i("StartBroadcast", "On");

        // The ad manager starts loading as broadcasting begins, before the streamer is started.
        adManager.load();

        streamer.start(streamUrl);
    }

    @Override
    protected boolean isButtonEnabled(StreamState state) {

        // Enabled only when the stream URL is non-empty and the state is ready, streaming, waiting
        // for projection, reconnecting, or any state that carries a tip. For example, a null or ""
        // streamUrl disables the button in every state.
        return
                streamUrl != null &&
                        streamUrl.length() > 0 &&
                        (state == StreamState.READY
                                || state == StreamState.STREAMING
                                || state == StreamState.WAITING_FOR_PROJECTION
                                || state == StreamState.RECONNECTING
                                || state.hasTip());
    }

    @Override
    protected void updateStatusText(StreamStats stats) {
        // Stats that arrive while statusText is null are ignored.
        if (statusText == null) {
            return;
        }

        showStreamStatus(stats);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_stream_control;
    }

    @Override
    protected int getIdleLabel() {
        return R.string.start_broadcasting_button;
    }

    @Override
    protected int getActiveLabel() {
        return R.string.stop_broadcasting_button;
    }
}
