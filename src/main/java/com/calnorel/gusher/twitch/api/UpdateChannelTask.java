/*
 * Sends a PUT with the body {"channel": {"status": ..., "game": ...}} to the URL the stream holds
 * as its channel API URL. On success it copies the returned channel fields into the stream as
 * GetChannelTask does, minus the stream key.
 */
package com.calnorel.gusher.twitch.api;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChannelTask extends BaseApiTask {
    public UpdateChannelTask(TwitchStream stream, String newStatus, String newGame) {
        super(stream, stream.getChannelApiUrl(), "gsh_UpdateChannelAT");

        // JSONObject.put with a null value removes the key, so a null status or game is left out
        // of the body.
        JSONObject jsonBody = new JSONObject();
        JSONObject channel = new JSONObject();
        try {
            channel.put("status", newStatus);
            channel.put("game", newGame);
            jsonBody.put("channel", channel);
        } catch (JSONException e) {
            Log.e("gsh_UpdateChannelAT", "Error preparing channel request", e);
            Analytics.reportException(e);
            // Cancelling before execute makes AsyncTask skip doInBackground and call onCancelled
            // instead of onPostExecute, so no request is sent and onResult never runs.
            cancel(true);
        }

        setRequestBody(jsonBody);
        setRequestMethod("PUT");
    }

    @Override
    protected void onResult(JSONObject response) {
        super.onResult(response);

        if(response!=null) {
            TwitchStream twitchStream = getStream();
            try {
                twitchStream.updateChannel(
                        response.getString("name"),
                        response.getString("display_name"),

                        response.getJSONObject("_links").getString("self"),
                        nullIfLiteralNull(response.getString("status")),
                        nullIfLiteralNull(response.getString("game")),
                        response.getString("url"));
            } catch (JSONException e) {
                Log.e("gsh_UpdateChannelAT", "Error parsing response", e);
                Analytics.reportException(e);
            }
        }
    }
}
