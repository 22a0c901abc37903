/*
 * Shows a single-choice dialog of the shared Twitch stream model's ingest server names, with the
 * current selection checked. Tapping an entry stores its position on the model and closes the
 * dialog; Cancel closes it with no change.
 */
package com.calnorel.gusher.twitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calnorel.gusher.R;

public class IngestDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "IngestDialogFragment";

    private TwitchStream model;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.twitch_ingest_servers)
                .setSingleChoiceItems(
                        (model = TwitchStream.getOrCreate(getActivity())).getIngestNames(),
                        model.getSelectedIngestPosition(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                model.setSelectedIngestPosition(which);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
