/*
 * Asks the media key endpoint for the stream key of the stored user name, passing the stored token
 * in the query string. The key is saved in the model, or the activity is told that none exists.
 */
package com.calnorel.gusher.hitbox.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxModel;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHitboxKeyAsyncTask extends HitboxAPIAsyncTask {
    private static final String TAG = "gsh_GetHitboxKeyAT";

    public GetHitboxKeyAsyncTask(HitboxModel model, HitboxActivity activity) {
        super(model, activity, "https://api.smashcast.tv/mediakey/" + model.getName() + "?authToken=" + model.getAuthToken(), TAG);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (response != null) {
            try {
                String streamKey = response.getString("streamKey");
                // getString yields the text null for a JSON null value, which is treated as no key
                // and not saved.
                if ("null".equals(streamKey)) {
                    activity.handleNullStreamKey();
                } else {
                    model.setStreamKey(streamKey);
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Error parsing response", ex);
                Analytics.logException(ex);
            }
        }
    }
}
