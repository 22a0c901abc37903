/*
 * Builds the System UI crash alert for MediaProjectionActivity and routes its outcomes. Continue
 * calls requestProjection on the host activity. Cancel, the back key or dismissing the dialog
 * finishes the activity. Subclasses change only the message, through getMessageResId.
 */
package com.calnorel.gusher.streaming;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calnorel.gusher.R;

/**
 * Shown by MediaProjectionActivity on Android 5.1 when screen capture was granted permanently, as
 * System UI may crash when a stream starts. Continue goes on to the consent request; Cancel (or
 * backing out) ends it as refused.
 */
public class SystemUICrashErrorFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.system_ui_crash_title)
                .setMessage(getMessageResId())
                .setPositiveButton(R.string.system_ui_crash_continue, new CrashDialogClickListener(this))
                .setNegativeButton(android.R.string.cancel, new CrashWarningClickListener(this))
                .create();
    }

    /**
     * Overridden by SystemUICrashWarningFragment; the title and both buttons stay the same.
     */
    protected int getMessageResId() {
        return R.string.system_ui_crash_error_message;
    }

    /**
     * Casts the host to MediaProjectionActivity, so any other host activity throws
     * ClassCastException here.
     */
    void onPositiveClick() {
        ((MediaProjectionActivity) getActivity()).requestProjection();
    }

    /**
     * Finishing without a grant reports the refusal (MediaProjectionActivity.onDestroy).
     */
    void onNegativeClick() {
        getActivity().finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-key or outside-touch cancels arrive here and count as a refusal, the same as
        // pressing Cancel.
        super.onCancel(dialog);
        onNegativeClick();
    }
}
