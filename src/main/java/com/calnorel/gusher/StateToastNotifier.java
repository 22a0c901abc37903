/*
 * Reacts to broadcast state changes and registers itself in the constructor. Reconnecting and
 * low-bandwidth states show a long toast, STREAMING cancels a shown toast, and other states with a
 * tip launch the activity through ActivityLauncher.
 */
package com.calnorel.gusher;

import android.content.Context;
import android.widget.Toast;

import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

public class StateToastNotifier implements BroadcastListener {
    private Context context;
    private Toast toast;
    private ActivityLauncher launcher;

    public StateToastNotifier(Context context, ActivityLauncher launcher, BroadcastControl streamer) {
        this.context = context;
        this.launcher = launcher;
        streamer.addListener(this);
    }

    @Override
    public void onStateChanged(StreamState state) {
        if (state == StreamState.RECONNECTING || state == StreamState.LOW_BANDWIDTH_ERROR) {
            showToast(state.getNameResId());
        } else if (state == StreamState.STREAMING && toast != null) {
            toast.cancel();
            toast = null;
        } else if (state.hasTip()) {
            launcher.launch();
        }
    }

    private void showToast(int stateId) {
        // Cancelling first keeps at most one state toast on screen.
        if (toast != null) {
            toast.cancel();
        }
        String app = context.getString(R.string.app_name);
        String state = context.getString(stateId);
        toast = Toast.makeText(context,
                context.getString(R.string.state_toast, app, state), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onStatsUpdated(StreamStats stats) {
    }

}
