/*
 * Fetches the stream key for the session's user, with the auth token sent as a query parameter. A
 * key equal to the text "null" sends the activity into its log-out-and-explain path. Any other key
 * is stored and completes the session's stream URL.
 */
package com.calnorel.gusher.hitbox.api;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxSession;

import org.json.JSONException;
import org.json.JSONObject;

public class HitboxKeyTask extends HitboxRequestTask {

    public HitboxKeyTask(HitboxSession session, HitboxActivity activity) {
        super(session, activity,
                "https://api.hitbox.tv/mediakey/" + session.getName()
                        + "?authToken=" + session.getAuthToken(),
                "gsh_GetHitboxKeyAT");
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        handleResponse(response);
    }

    protected void handleResponse(JSONObject result) {
        if (result != null) {
            try {
                String key = result.getString("streamKey");
                // The comparison is against the four-letter text "null", not a Java null.
                if ("null".equals(key)) {
                    activity.handleNullStreamKey();
                } else {
                    session.setStreamKey(key);
                }
            } catch (JSONException e) {
                Log.e(logTag, "Error parsing response", e);
                Analytics.reportException(e);
            }
        }
    }

}
