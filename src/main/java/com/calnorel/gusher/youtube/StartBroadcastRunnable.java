package com.calnorel.gusher.youtube;

/**
 * Posted to the UI thread by BroadcastErrorHandler.postErrorToActivity.
 */
final class StartBroadcastRunnable implements Runnable {
    final YouTubeActivity activity;
    final com.google.a.a.b.a.a.b.a.e intentSource;

    StartBroadcastRunnable(YouTubeActivity activity, com.google.a.a.b.a.a.b.a.e intentSource) {
        this.activity = activity;
        this.intentSource = intentSource;
    }

    @Override
    public void run() {
        // result is handled as request 3 in YouTubeActivity.onActivityResult
        activity.startActivityForResult(intentSource.d(), 3);
    }
}
