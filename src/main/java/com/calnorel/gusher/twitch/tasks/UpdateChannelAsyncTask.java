/*
 * Sends the edited channel status and game to Twitch as a PUT to the channel URL held by the
 * model, then writes the returned channel back through updateChannel. The constructor builds the
 * body {"channel":{"status":…,"game":…}}. The base class performs the request and handles auth
 * failures before this class parses the reply.
 */
package com.calnorel.gusher.twitch.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asynchronous task for submitting channel updates.
 */
public class UpdateChannelAsyncTask extends TwitchAPIAsyncTask {
    private static final String TAG = "gsh_UpdateChannelAT";

    public UpdateChannelAsyncTask(TwitchModel model, String channelName, String game) {
        super(model, model.getChannelApiUrl(), TAG);
        // init json
        JSONObject jsonRoot = new JSONObject();
        JSONObject jsonChannel = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so a null status or game is
            // left out of the request rather than sent as null.
            jsonChannel.put("status", channelName);
            jsonChannel.put("game", game);
            jsonRoot.put("channel", jsonChannel);
        } catch (JSONException e) {
            Log.e(TAG, "Error preparing channel request", e);
            Analytics.logException(e);
            // If the body can't be built the task is marked cancelled, but the body and method are
            // still set below.
            cancel(true);
        }
        setRequestJson(jsonRoot);
        setMethod("PUT");
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // network error
        if (result == null) return;
        // some parsable response, get model, fetch values
        final TwitchModel model = getModel();
        try {
            final String name = result.getString("name");
            final String displayName = result.getString("display_name");
            // Unlike the channel fetch, _links is required here: a response without it throws and
            // the model isn't updated.
            final String location = result.getJSONObject("_links").getString("self");
            // Unset status and game come back as the text "null" and are turned into Java nulls.
            final String channelName = decodeNull(result.getString("status"));
            final String game = decodeNull(result.getString("game"));
            final String streamUrl = result.getString("url");

            // update state and views
            model.updateChannel(name, displayName, location, channelName, game, streamUrl);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing response", e);
            Analytics.logException(e);
        }

    }
}
