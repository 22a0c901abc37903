/*
 * Fetches the user's live media record and copies its status, category and channel link into the
 * model once the background request returns.
 */
package com.calnorel.gusher.hitbox.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxModel;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLiveMediaAsyncTask extends HitboxAPIAsyncTask {
    private static final String TAG = "gsh_GetLiveMediaAT";

    public GetLiveMediaAsyncTask(HitboxModel model, HitboxActivity activity) {
        super(model, activity, "https://api.smashcast.tv/media/live/" + model.getName(), TAG);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (response != null) {
            try {
                // Only the first livestream entry is read; an empty or missing array throws
                // JSONException, which is logged and leaves the model untouched.
                JSONObject livestream = response.getJSONArray("livestream").getJSONObject(0);

                String status = livestream.getString("media_status");
                // A JSON null comes back from getString as the text null, so it is stored as an
                // empty string instead.
                if (!"null".equals(status)) {
                    model.setChannelStatus(status);
                } else {
                    model.setChannelStatus("");
                }

                String game = livestream.getString("category_name");
                if (!"null".equals(game)) {
                    model.setGame(game);
                } else {
                    model.setGame("");
                }

                // A parse failure here comes after status and game were already set, so those two
                // stay updated.
                String url = livestream.getJSONObject("channel").getString("channel_link");
                model.setUrl(url);
            } catch (JSONException ex) {
                Log.e(TAG, "Error parsing response", ex);
                Analytics.logException(ex);
            }
        }
    }
}
