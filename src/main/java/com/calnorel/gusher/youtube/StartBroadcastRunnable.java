/*
 * Runnable that BroadcastErrorHandler posts to the UI thread to launch the screen carried by a
 * user-recoverable Google auth exception, so the user can resolve the auth problem.
 */
package com.calnorel.gusher.youtube;

final class StartBroadcastRunnable implements Runnable {
    final YouTubeActivity activity;
    final com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException intentSource;

    StartBroadcastRunnable(YouTubeActivity activity, com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException intentSource) {
        this.activity = activity;
        this.intentSource = intentSource;
    }

    @Override
    public void run() {
        // result is handled as request 3 in YouTubeActivity.onActivityResult
        activity.startActivityForResult(intentSource.getIntent(), 3);
    }
}
