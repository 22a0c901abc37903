/*
 * Base fragment for the start/stop screen. It inflates a layout chosen by the subclass, wires the
 * single button to start or stop the stream, and mirrors the streamer's state in the button and
 * status texts. The bound StreamingService from getService() may be null until it is attached, so
 * URLs are kept in fields and pushed to the service in onServiceAttached. State changes redraw
 * both the button and the status, while stats updates go only to updateStatusText. Subclasses
 * supply the layout, the actual start and stop actions, the button labels, the enabling rule and
 * the status formatting.
 */
package com.calnorel.gusher;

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

public abstract class AbstractStreamControlFragment extends StreamingFragment {

	protected Button button;
	protected TextView statusText;
	protected TextView errorText;
	protected TextView errorTipText;
	/**
	 * These are held here while no service is attached; onServiceAttached copies them across.
	 */
	protected String streamUrl;
	protected String publicUrl;

	protected AdManager adManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(getLayoutRes(), container, false);
		button = result.findViewById(R.id.startStopButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startOrStop();
			}

		});
		statusText = result.findViewById(R.id.statusText);
		errorText = result.findViewById(R.id.errorText);
		errorTipText = result.findViewById(R.id.errorTipText);
		// A new AdManager is made on every view creation and is tied to the current activity.
		adManager = new AdManager();
		adManager.init(getActivity());
		// This can run before a service is attached, so the button then shows start text and stays
		// disabled until a later redraw.
		updateView();
		return result;
	}

	/**
	 * Dispatches on the streamer's current state. READY or WAITING_FOR_PROJECTION starts the
	 * stream, and STREAMING, RECONNECTING or any state with a tip stops it. Any other state is
	 * only reported to analytics and leaves the stream untouched.
	 */
	private void startOrStop() {
		StreamingService streamingService = getService();
		if (streamingService == null) {
			Analytics.sendNonFatalException(getActivity(), "Start/Stop pressed when service == null");
			return;
		}
		// Without an activity the press is only reported, with a null context.
		if (getActivity() == null) {
			Analytics.sendNonFatalException(null, "Start/Stop pressed without activity?");
			return;
		}
		BroadcastControl broadcastManager = streamingService.getStreamer();
		StreamState state = broadcastManager.getState();
		if (state == StreamState.READY || state == StreamState.WAITING_FOR_PROJECTION) {
			startStreamingAction(streamingService, broadcastManager);
		} else if (state == StreamState.STREAMING
				|| state == StreamState.RECONNECTING
				|| state.hasTip()) {
			stopStreamingAction(broadcastManager);
		} else {
			Analytics.sendNonFatalException(getActivity(), "Start/Stop pressed in incorrect state: " + state);
		}
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
		// Before attachment only the field changes; onServiceAttached forwards the value later.
		if (getService() != null) {
			getService().setUrl(streamUrl);
		}
		updateView();
	}

	public void setPublicUrl(String publicUrl) {
		this.publicUrl = publicUrl;
		if (getService() != null) {
			getService().setPublicUrl(publicUrl);
		}
	}

	protected abstract int getLayoutRes();

	protected abstract void startStreamingAction(StreamingService streamingService, BroadcastControl broadcastManager);

	protected abstract void stopStreamingAction(BroadcastControl broadcastManager);

	protected abstract int getStartButtonText();

	protected abstract int getStopButtonText();

	/**
	 * Only consulted when a service and streamer exist; without them the button is disabled
	 * regardless.
	 */
	protected abstract boolean isButtonEnabled(StreamState state);

	/**
	 * Receives null from updateView, meaning there are no fresh stats; showStreamStatus then reads
	 * them from the streamer itself.
	 */
	protected abstract void updateStatusText(StreamStats stats);

	@Override
	protected void onServiceAttached(StreamingService streamingService) {
		updateView();
		// Forwards URLs that were set while no service was attached; these may still be null.
		streamingService.setUrl(streamUrl);
		streamingService.setPublicUrl(publicUrl);
		analyticsSetScreenIfNeeded();
	}

	private void analyticsSetScreenIfNeeded() {
		if (getService() == null) return;
		StreamState state = getService().getStreamer().getState();
		// The screen view is not sent while the state is STREAMING or LOW_BANDWIDTH_ERROR.
		if (state != StreamState.STREAMING && state != StreamState.LOW_BANDWIDTH_ERROR) {
			Analytics.sendScreenView(getActivity(), "Channel");
		}
	}

	@Override
	public void onStateChanged(StreamState newState) {
		updateView();
	}

	@Override
	public void onStatsUpdated(StreamStats broadcastStats) {
		// Stats refresh only the status text; the button depends on state alone.
		updateStatusText(broadcastStats);
	}

	private void updateView() {
		updateButton();
		updateStatusText(null);
	}

	protected void updateButton() {
		if (button == null) {
			return;
		}
		StreamingService streamingService = getService();
		if (streamingService == null || streamingService.getStreamer() == null) {
			button.setText(getStartButtonText());
			button.setEnabled(false);
		} else {
			BroadcastControl broadcastManager = streamingService.getStreamer();
			StreamState state = broadcastManager.getState();
			// The stop label also covers STOPPING, STOPPED and LOW_BANDWIDTH_ERROR, so it stays on
			// "stop" while a stream winds down; whether the button is clickable is left to
			// isButtonEnabled.
			switch (state) {
				case STREAMING:
				case RECONNECTING:
				case STOPPING:
				case STOPPED:
				case LOW_BANDWIDTH_ERROR:
					button.setText(getStopButtonText());
					break;
				default:
					button.setText(getStartButtonText());
					break;
			}
			button.setEnabled(isButtonEnabled(state));
		}
	}

	protected void showStreamStatus(StreamStats stats) {
		if (getService() != null && getService().getStreamer() != null) {
			BroadcastControl broadcastManager = getService().getStreamer();
			StreamState state = broadcastManager.getState();
			StreamState recentError = getService().getStreamer().getRecentError();
			// A recorded error wins over the current state: the normal status line is hidden and
			// the error's name and tip are shown instead. This relies on the views from
			// onCreateView.
			if (recentError != null) {
				setStatusVisibilityError();
				errorText.setText(recentError.getNameResId());
				errorTipText.setText(recentError.getTipResId());
			} else {
				setStatusVisibilityNormal();
				if (stats == null) {
					stats = getService().getStreamer().getStats();
				}
				// Stats are appended only while STREAMING, as the state name, a space, then the
				// formatted stats; every other state shows just its name.
				if (state == StreamState.STREAMING && stats != null) {
					statusText.setText(getString(state.getNameResId()) + " " + stats.format(getResources()));
				} else {
					statusText.setText(state.getNameResId());
				}
			}
		} else {
			// With no service or streamer, this shows the "new" state name and leaves view
			// visibility unchanged.
			statusText.setText(R.string.state_name_new);
		}
	}

	protected void setStatusVisibilityError() {
		statusText.setVisibility(View.GONE);
		errorText.setVisibility(View.VISIBLE);
		errorTipText.setVisibility(View.VISIBLE);
	}

	protected void setStatusVisibilityNormal() {
		statusText.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.GONE);
		errorTipText.setVisibility(View.GONE);
	}

}
