/*
 * Dialog button handler that forwards any click to the fragment's onPositiveClick, ignoring which
 * dialog or button fired it.
 */
package com.calnorel.gusher.streaming;

import android.content.DialogInterface;

class CrashDialogClickListener implements DialogInterface.OnClickListener {

    final SystemUICrashErrorFragment fragment;

    CrashDialogClickListener(SystemUICrashErrorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onPositiveClick();
    }
}
