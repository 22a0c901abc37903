/*
 * Fetches the signed-in user's Twitch channel and copies its fields into the shared TwitchModel.
 * The base class performs the GET and handles auth failures. onPostExecute then stores the stream
 * key first and passes the remaining fields to updateChannel in one call. A missing field after
 * the key therefore leaves only the key updated.
 */
package com.calnorel.gusher.twitch.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asynchronous task to handle channel API requests.
 */
public class GetChannelAsyncTask extends TwitchAPIAsyncTask {
    private static final String TAG = "gsh_GetChannelAsyncTask";

    /**
     * Task uses default request method and no request body.
     */

    public GetChannelAsyncTask(TwitchModel model) {
        super(model, "https://api.twitch.tv/kraken/channel", TAG);
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        // Runs the base handling first, so a failed request can trigger a logout or token refresh
        // before the null check below returns.
        super.onPostExecute(result);
        // network error
        if (result == null) return;
        // some parsable response, get model, fetch values
        final TwitchModel model = getModel();
        try {
            model.setStreamKey(result.getString("stream_key"));
            final String name = result.getString("name");
            final String displayName = result.getString("display_name");
            // location
            final JSONObject links;
            // _links is optional, and without it the location passed on is null. If _links exists
            // without self, getString throws and the channel update is skipped.
            if (result.has("_links")) links = result.getJSONObject("_links");
            else links = null;
            final String location = links == null ? null : links.getString("self");
            // Status and game arrive as the text "null" when unset, and decodeNull turns that into
            // a Java null.
            final String channelName = decodeNull(result.getString("status"));
            final String game = decodeNull(result.getString("game"));
            final String streamUrl = result.getString("url");

            // update state and views
            model.updateChannel(name, displayName, location, channelName, game, streamUrl);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing channel response", e);
            Analytics.logException(e);
        }
    }

    private void fillWithStub() {
        getModel().updateChannel("name", "display_name", "channelApiUrl", "status", "game", "url");
    }
}
