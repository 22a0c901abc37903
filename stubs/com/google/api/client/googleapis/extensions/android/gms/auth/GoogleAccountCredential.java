// Stand-in for google-api-client-android's
// com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential (that
// artifact needs Google Play services, which is not served). No Google sign-in takes place: the
// OAuth2 token comes from a plain local source, the JVM system property "gusher.youtube.token";
// when the property is not set the token is "local-" + the selected account name. A property set
// to the empty string means the account has no token yet: requests then fail with a
// UserRecoverableAuthIOException whose intent stands for the consent screen.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private final List<String> scopes;
    private String accountName;

    private GoogleAccountCredential(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(scopes);
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    /**
     * Adds "Authorization: Bearer &lt;token&gt;" to each request.
     */
    @Override
    public void initialize(HttpRequest request) throws IOException {
        String token = System.getProperty("gusher.youtube.token", "local-" + accountName);
        if (token.isEmpty()) {
            Intent intent = new Intent("com.google.android.gms.auth.GRANT_ACCESS"); // the consent screen
            intent.putExtra("authAccount", accountName);
            intent.putStringArrayListExtra("scopes", new ArrayList<>(scopes));
            throw new UserRecoverableAuthIOException("access not granted for " + accountName, intent);
        }
        request.getHeaders().setAuthorization("Bearer " + token);
    }
}
