/*
 * Logs in by posting the user name and password as a JSON body to the auth token endpoint. The
 * returned token is stored in the model, which marks the user as logged in.
 */
package com.calnorel.gusher.hitbox.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxModel;

import org.json.JSONException;
import org.json.JSONObject;

public class HitboxAuthAsyncTask extends HitboxAPIAsyncTask{
    private static final String TAG = "gsh_HitboxApiAT";
    private static final String DATA_FORMAT = "{\n" +
            "  \"login\": \"%s\",\n" +
            "  \"pass\": \"%s\",\n" +
            "  \"app\": \"%s\"\n" +
            "}";

    public HitboxAuthAsyncTask(HitboxModel model, HitboxActivity activity, String user, String password) {
        super(model, activity, "https://api.smashcast.tv/auth/token", TAG);
        setMethod("POST");
        setData(String.format(DATA_FORMAT, escapeJson(user), escapeJson(password), "desktop"));
        // The name is stored before the request runs, so it stays saved even if login fails.
        model.setName(user);
    }

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in quotes, which are cut off here; an input of a"b becomes a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (response != null) {
            try {
                String authToken = response.getString("authToken");
                model.setAuthorized(authToken);
            } catch (JSONException ex) {
                Log.e(TAG, "Error parsing response", ex);
                Analytics.logException(ex);
            }
        }
    }
}
