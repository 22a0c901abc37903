/*
 * Broadcast observer, registered with the manager in its constructor, that reacts to state
 * changes. RECONNECTING and LOW_BANDWIDTH_ERROR raise a long toast naming the app and the state.
 * Reaching STREAMING dismisses that toast, and other error states bring the app's activity
 * forward.
 */
package com.calnorel.gusher;

import android.content.Context;
import android.widget.Toast;

import com.calnorel.gusher.streaming.BroadcastManager;
import com.calnorel.gusher.streaming.BroadcastState;
import com.calnorel.gusher.streaming.BroadcastStats;

public class ErrorMonitor implements BroadcastManager.BroadcastObserver {

	private BringToFrontHelper bringToFrontHelper;
	private Context context;
	private Toast toast;

	public ErrorMonitor(Context context, BringToFrontHelper bringToFrontHelper, BroadcastManager broadcastManager) {
		this.context = context;
		this.bringToFrontHelper = bringToFrontHelper;
		broadcastManager.addObserver(this);
	}

	@Override
	public void onStateChange(BroadcastState newState) {
		// These two states are tested before isError, so they show a toast rather than raising the
		// activity.
		if (newState == BroadcastState.RECONNECTING || newState == BroadcastState.LOW_BANDWIDTH_ERROR) {
			showToast(newState.getNameRes());
		} else if (newState == BroadcastState.STREAMING && toast != null) {
			toast.cancel();
			toast = null;
		} else if (newState.isError()) {
			bringToFrontHelper.bringToFront();
		}
	}

	private void showToast(int stateNameRes) {
		// Cancelling first keeps at most one of these toasts on screen.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, context.getString(R.string.state_toast, context.getString(R.string.app_name), context.getString(stateNameRes)), Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onStats(BroadcastStats stats) {
	}
}
