// Stand-in for the ad SDK's logger (com.service.sdk.common.SDKLogger): appLogger.e(tag, message)
// goes to the Android log.
package com.service.sdk.common;

import android.util.Log;

public class SDKLogger {
    public static final SDKLogger appLogger = new SDKLogger();

    public void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
