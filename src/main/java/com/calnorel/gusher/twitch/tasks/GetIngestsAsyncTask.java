/*
 * Loads the list of Twitch ingest servers and hands it to TwitchModel in one updateIngests call.
 * The ingests array is walked once, filling parallel name and URL-template arrays by index, while
 * the entry flagged default is tracked separately. A parse failure anywhere leaves the model
 * untouched.
 */
package com.calnorel.gusher.twitch.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIngestsAsyncTask extends TwitchAPIAsyncTask {

    private static final String TAG = "gsh_GetIngestsAsyncTask";

    public GetIngestsAsyncTask(TwitchModel model) {
        super(model, "https://api.twitch.tv/kraken/ingests", TAG);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // network error
        if (result == null) return;
        // some parsable response, get model, fetch values
        final TwitchModel model = getModel();
        try {
            final JSONArray ingests = result.getJSONArray("ingests");
            // Both arrays share the ingest's index, so names[i] and urls[i] describe the same
            // server. An empty ingests array yields two empty arrays and null defaults.
            String[] names = new String[ingests.length()];
            String[] urls = new String[ingests.length()];
            String defaultIngest = null;
            String defaultUrl = null;
            for (int i = 0; i < ingests.length(); i++) {
                final JSONObject ingest = ingests.getJSONObject(i);
                names[i] = ingest.getString("name");
                urls[i] = ingest.getString("url_template");
                // If several entries are flagged default the last one wins; if none is, both
                // defaults stay null.
                if (ingest.getBoolean("default")) {
                    defaultIngest = ingest.getString("name");
                    defaultUrl = ingest.getString("url_template");
                }
            }

            // update state
            model.updateIngests(names, urls, defaultIngest, defaultUrl);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing channel response", e);
            Analytics.logException(e);
        }
    }
}
