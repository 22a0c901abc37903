/*
 * Background login request. The constructor builds a form-encoded POST body and stores the user
 * name in the session right away. When the reply arrives, the token it carries is saved to the
 * session, which notifies login listeners.
 */
package com.calnorel.gusher.hitbox.api;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HitboxAuthTask extends HitboxRequestTask {

    public HitboxAuthTask(HitboxSession session, HitboxActivity activity,
                          String username, String password) {
        super(session, activity, "https://api.hitbox.tv/auth/token", "gsh_HitboxApiAT");
        setMethod("POST");
        setBody("login=" + encode(username) + "&pass=" + encode(password) + "&app=desktop");
        // The name is stored before any reply arrives, so it stays set even when the login fails.
        session.setUserName(username);
    }

    // Form-encodes a body value so that characters like '&' or '+' stay inside it.
    private static String encode(String value) {
        // Null passes through unchanged, and the raw value is sent if UTF-8 encoding throws.
        // Example: a&b+c becomes a%26b%2Bc.
        if (value == null) {
            return value;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        handleResponse(response);
    }

    protected void handleResponse(JSONObject result) {
        if (result != null) {
            try {
                // A reply without authToken throws JSONException, which is logged and reported and
                // leaves the session unchanged.
                session.setAuthToken(result.getString("authToken"));
            } catch (JSONException e) {
                Log.e(logTag, "Error parsing response", e);
                Analytics.reportException(e);
            }

        }
    }

}
