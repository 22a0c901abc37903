/*
 * Asks Twitch whether the model's channel is broadcasting and stores the answer with
 * setStreamLive. The channel name is read from the model when the task is built, so it must be
 * known by then.
 */
package com.calnorel.gusher.twitch.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchModel;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStreamAsyncTask extends TwitchAPIAsyncTask {

    private static final String TAG = "gsh_GetStreamAsyncTask";

    public GetStreamAsyncTask(TwitchModel model) {
        super(model, "https://api.twitch.tv/kraken/streams/" + model.getName(), TAG);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // network error
        if (result == null) return;
        // some parsable response, get model, fetch values
        final TwitchModel model = getModel();
        try {
            // update state
            boolean live = result.getString("stream") != null && !"null".equals(result.getString("stream"));
            model.setStreamLive(live);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing streams response", e);
            Analytics.logException(e);
        }
    }
}
