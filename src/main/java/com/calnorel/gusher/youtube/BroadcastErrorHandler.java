package com.calnorel.gusher.youtube;

public class BroadcastErrorHandler {
    /**
     * startActivityForResult runs through runOnUiThread, so this can be called from any thread.
     */
    public static void postErrorToActivity(com.google.a.a.b.a.a.b.a.e intentSource, YouTubeActivity activity) {
        activity.runOnUiThread(new StartBroadcastRunnable(activity, intentSource));
    }

    public static void handleErrorDetails(com.google.a.a.b.b.c details, YouTubeActivity activity) {
        // Both levels are null-checked before use. Each reason is matched by its string, and null
        // or unknown values are skipped. Every matching reason shows its own dialog.
        if(details.a()!=null && details.a().a()!=null) {
            for (com.google.a.a.b.b.b reason : details.a().a()) {
                if(reason.a()!=null) {
                    switch(reason.a()) {
                        case "liveStreamingNotEnabled":
                            activity.updateSubscribeButton();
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
