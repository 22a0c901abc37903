/*
 * Turns YouTube API errors into actions on a YouTubeActivity. A user-recoverable auth error
 * launches its recovery screen on the UI thread. A JSON error response is scanned for known
 * reasons, and each one found opens a message dialog.
 */
package com.calnorel.gusher.youtube;

public class BroadcastErrorHandler {
    public static void postErrorToActivity(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException intentSource, YouTubeActivity activity) {
        activity.runOnUiThread(new StartBroadcastRunnable(activity, intentSource));
    }

    public static void handleErrorDetails(com.google.api.client.googleapis.json.GoogleJsonResponseException details, YouTubeActivity activity) {
        // Every error entry is checked, so several known reasons show several dialogs; unknown or
        // null reasons are ignored.
        if(details.getDetails()!=null && details.getDetails().getErrors()!=null) {
            for (com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo reason : details.getDetails().getErrors()) {
                if(reason.getReason()!=null) {
                    switch(reason.getReason()) {
                        case "liveStreamingNotEnabled":
                            activity.showLiveStreamingNotEnabledDialog();
                            break;
                        case "invalidScheduledStartTime":
                            activity.showInvalidStartTimeDialog();
                            break;
                        case "livePermissionBlocked":
                            activity.showUserBlockedDialog();
                    }
                }
            }
        }
    }
}
