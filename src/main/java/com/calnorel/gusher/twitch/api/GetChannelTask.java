/*
 * Reads the authenticated user's channel from the Twitch API with a GET. On success it stores the
 * stream key and the channel's name, display name, API self link, status, game and page URL in the
 * TwitchStream.
 */
package com.calnorel.gusher.twitch.api;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does 2 things: checks current channel stats and also gets the stream key
 */
public class GetChannelTask extends BaseApiTask {
    public GetChannelTask(TwitchStream stream) {
        super(stream, "https://api.twitch.tv/kraken/channel", "gsh_GetChannelAsyncTask");
    }

    @Override
    protected void onResult(JSONObject response) {
        super.onResult(response);

        // Null means the base class has already handled the failure.
        if(response!=null) {
            TwitchStream twitchStream = getStream();
            try {
                twitchStream.setStreamKey(response.getString("stream_key"));
                // A missing key throws and skips this update, but setStreamKey has already run by
                // then.
                twitchStream.updateChannel(
                        response.getString("name"),
                        response.getString("display_name"),

                        response.getJSONObject("_links").getString("self"),
                        nullIfLiteralNull(response.getString("status")),
                        nullIfLiteralNull(response.getString("game")),
                        response.getString("url"));
            } catch (JSONException e) {
                Log.e("gsh_GetChannelAsyncTask", "Error parsing channel response", e);
                Analytics.reportException(e);
            }
        }
    }
}
