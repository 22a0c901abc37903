/*
 * Fetches the user's live media record. Status text, category name and channel link from the first
 * livestream entry are copied into the session. Status and category that arrive as the text "null"
 * are stored as empty strings.
 */
package com.calnorel.gusher.hitbox.api;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveMediaTask extends HitboxRequestTask {

    public LiveMediaTask(HitboxSession session, HitboxActivity activity) {
        super(session, activity, "https://api.hitbox.tv/media/live/" + session.getName(),
                "gsh_GetLiveMediaAT");
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        handleResponse(response);
    }

    protected void handleResponse(JSONObject result) {
        try {
            if (result != null) {
                // Only the first entry is read. An empty or missing array throws JSONException,
                // which is logged and reported.
                JSONObject livestream = result.getJSONArray("livestream").getJSONObject(0);

                String status = livestream.getString("media_status");
                if (!"null".equals(status)) {
                    session.setChannelStatus(status);
                } else {
                    session.setChannelStatus("");
                }

                String game = livestream.getString("category_name");
                if (!"null".equals(game)) {
                    session.setGame(game);
                } else {
                    session.setGame("");
                }

                // If parsing fails from here on, the status and game already stored stay, because
                // each setter runs as soon as its value is read.
                JSONObject channel = livestream.getJSONObject("channel");
                String url = channel.getString("channel_link");
                session.setUrl(url);
            }
        } catch (JSONException e) {
            Log.e(logTag, "Error parsing response", e);
            Analytics.reportException(e);
        }
    }

}
