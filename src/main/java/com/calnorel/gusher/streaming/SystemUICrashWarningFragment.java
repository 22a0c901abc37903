/*
 * Reuses the error dialog's title, buttons and outcomes, and swaps in the warning text through the
 * getMessageResId override.
 */
package com.calnorel.gusher.streaming;

import com.calnorel.gusher.R;

/**
 * Shown once by MediaProjectionActivity on Android 5.1 before the first consent request: the same
 * dialog and buttons as the error, warning not to grant screen capture permanently.
 */
public class SystemUICrashWarningFragment extends SystemUICrashErrorFragment {

    @Override
    protected int getMessageResId() {
        return R.string.system_ui_crash_warning_message;
    }
}
