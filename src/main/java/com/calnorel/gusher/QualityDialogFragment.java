/*
 * Shows a single-choice dialog listing every video quality, saves the one the user picks and, when
 * the bound streaming service's streamer is in a transitional state, restarts it. While the
 * fragment is started it binds to StreamingService. The connection callbacks store or clear the
 * service reference, and the click handler reads that reference.
 */
package com.calnorel.gusher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public class QualityDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "QualityDialogFragment";

    /**
     * Null until the connection reports the service, and again after a disconnect or onStop. The
     * click handler checks for null before using it.
     */
    private StreamingService service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            StreamingService.ServiceBinder binder = (StreamingService.ServiceBinder) service;
            setService(binder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setService(null);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.quality);

        final VideoQuality[] qualities = VideoQuality.values();
        String[] qualitiesStr = new String[qualities.length];
        final VideoQuality selectedQuality = VideoQuality.load(getActivity());
        // Stays 0 when the saved quality matches none of the values, so the first item is then
        // checked.
        int selectedQualityIndex = 0;
        for (int i = 0; i < qualities.length; i++) {
            VideoQuality quality = qualities[i];
            // High-bitrate qualities use a separate label string; both labels take the height as
            // their format argument.
            qualitiesStr[i] = getString(quality.isHighBitrate() ? R.string.quality_name_high : R.string.quality_name, quality.getHeight());
            if (quality == selectedQuality) {
                selectedQualityIndex = i;
            }
        }

        builder.setSingleChoiceItems(qualitiesStr, selectedQualityIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VideoQuality quality = qualities[which];
                // Picking the already-selected quality neither saves nor restarts anything; the
                // dialog just closes.
                if (quality != selectedQuality) {
                    VideoQuality.setQuality(getActivity(), quality);
                    // The quality is always saved first; the restart happens only when a service
                    // is bound and its streamer's state is transitional.
                    if (service != null && service.getStreamer().getState().isTransitional()) {
                        service.getStreamer().restart();
                    }
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unbind in onStop. BIND_AUTO_CREATE creates the service if it isn't
        // running yet.
        getActivity().bindService(new Intent(getActivity(), StreamingService.class), serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An explicit unbind does not trigger onServiceDisconnected, so the reference is cleared
        // here by hand.
        getActivity().unbindService(serviceConnection);
        if (service != null) {
            setService(null);
        }
    }

    private void setService(StreamingService service) {
        this.service = service;
    }
}
