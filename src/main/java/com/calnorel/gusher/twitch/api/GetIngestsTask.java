/*
 * Fetches the Twitch ingest server list and passes it to TwitchStream.setIngests as parallel
 * arrays of names and URL templates, together with the entry flagged as default.
 */
package com.calnorel.gusher.twitch.api;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIngestsTask extends BaseApiTask {
    public GetIngestsTask(TwitchStream stream) {
        super(stream, "https://api.twitch.tv/kraken/ingests", "gsh_GetIngestsAsyncTask");
    }

    @Override
    protected void onResult(JSONObject response) {
        super.onResult(response);

        if(response!=null) {
            TwitchStream twitchStream = getStream();
            try {
                JSONArray ingestArray = response.getJSONArray("ingests");
                // The indexes match: names[i] and urls[i] belong to the same server, in response
                // order.
                String[] names = new String[ingestArray.length()];
                String[] urls = new String[ingestArray.length()];
                String defaultName = null;
                String defaultUrl = null;
                for(int i=0; i<ingestArray.length(); i++) {
                    JSONObject ingestObject = ingestArray.getJSONObject(i);
                    names[i] = ingestObject.getString("name");
                    urls[i] = ingestObject.getString("url_template");
                    // If several entries are flagged default, the last one wins; if none is, both
                    // defaults stay null. Any entry missing name, url_template or default throws,
                    // so setIngests is not called at all.
                    if(ingestObject.getBoolean("default")) {
                        defaultName = ingestObject.getString("name");
                        defaultUrl = ingestObject.getString("url_template");
                    }
                }

                twitchStream.setIngests(names, urls, defaultName, defaultUrl);
            } catch (JSONException e) {
                Log.e("gsh_GetIngestsAsyncTask", "Error parsing channel response", e);
                Analytics.reportException(e);
            }
        }
    }
}
