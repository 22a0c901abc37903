package com.calnorel.gusher.youtube;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.util.List;

/**
 * A collection of helper methods for YouTube errors handling.
 */
public class YouTubeErrorsUtils {

    /**
     * Starts the recovery Intent on the UI thread.
     */
    public static void handleUserRecoverableException(
            final UserRecoverableAuthIOException e, final YouTubeActivity activity) {
        // startActivityForResult must run on the UI thread, and this method may be called from a
        // background task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result arrives in the activity's onActivityResult with request code 3, which
                // must match what it checks there.
                activity.startActivityForResult(
                        e.getIntent(), 3);
            }
        });
    }

    /**
     * Handles some of the common YouTube API errors.
     */
    public static void handleYouTubeErrors(GoogleJsonResponseException e, YouTubeActivity activity) {
        // Details or the error list can be null when the response has no JSON error body; then no
        // dialog is shown.
        if ((e.getDetails() != null) && (e.getDetails().getErrors() != null)) {
            List<GoogleJsonError.ErrorInfo> errors = e.getDetails().getErrors();
            // Every error is examined, so one exception can open several dialogs. Unknown reasons
            // are ignored.
            for (GoogleJsonError.ErrorInfo error : errors) {
                if (error.getReason() != null) {
                    // A switch on a null String throws NullPointerException, hence the null check
                    // above.
                    switch (error.getReason()) {
                        case "invalidScheduledStartTime":
                            activity.showInvalidStartTimeDialog();
                            break;
                        // Thrown if live streaming isn't enabled on the user's account.
                        case "liveStreamingNotEnabled":
                            activity.showLiveStreamingNotEnabledDialog();
                            break;
                        // Thrown if the user has been blocked from using YouTube Live.
                        case "livePermissionBlocked":
                            activity.showUserBlockedDialog();
                            break;
                    }
                }
            }
        }
    }

}
