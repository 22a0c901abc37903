/*
 * Dialog button handler that forwards any click to the given SystemUICrashErrorFragment's
 * onNegativeClick, ignoring both arguments.
 */
package com.calnorel.gusher.streaming;

import android.content.DialogInterface;

class CrashWarningClickListener implements DialogInterface.OnClickListener {

    final SystemUICrashErrorFragment fragment;

    CrashWarningClickListener(SystemUICrashErrorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onNegativeClick();
    }
}
