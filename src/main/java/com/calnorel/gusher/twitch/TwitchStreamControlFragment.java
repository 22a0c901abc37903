package com.calnorel.gusher.twitch;

import android.util.Log;

import com.calnorel.gusher.AbstractStreamControlFragment;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.BroadcastManager;
import com.calnorel.gusher.streaming.BroadcastState;
import com.calnorel.gusher.streaming.BroadcastStats;

public class TwitchStreamControlFragment extends AbstractStreamControlFragment {

    @Override
    protected void stopStreamingAction(BroadcastManager broadcastManager) {
        Log.i("StartBroadcast", "Off");

        broadcastManager.stopStreaming();
    }

    @Override
    protected void startStreamingAction(
            StreamingService streamingService,
            BroadcastManager broadcastManager) {

        Log.i("StartBroadcast", "On");

        adManager.load();

        broadcastManager.startStreaming(streamUrl);
    }

    @Override
    protected boolean isButtonEnabled(BroadcastState broadcastState) {

        // Enabled only with a non-empty stream URL and in one of these states, including any error
        // state. All other states disable it.
        return
                streamUrl != null &&
                        streamUrl.length() > 0 &&
                        (broadcastState == BroadcastState.READY
                                || broadcastState == BroadcastState.STREAMING
                                || broadcastState == BroadcastState.WAITING_FOR_PROJECTION
                                || broadcastState == BroadcastState.RECONNECTING
                                || broadcastState.isError());
    }

    @Override
    protected void updateStatusText(BroadcastStats broadcastStats) {
        // Nothing to update until the status view exists.
        if (statusText == null) {
            return;
        }

        updateNativeProcessStatus(broadcastStats);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_stream_control;
    }

    @Override
    protected int getStartButtonText() {
        return R.string.start_broadcasting_button;
    }

    @Override
    protected int getStopButtonText() {
        return R.string.stop_broadcasting_button;
    }
}
