// Stand-in for google-api-client-android's
// com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
// (that artifact needs Google Play services, which is not served). An IOException raised while
// authorizing a request that the user can resolve by starting getIntent() for a result.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /**
     * The screen that lets the user grant access; started with startActivityForResult.
     */
    public final Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
