/*
 * Performs one HTTP request on the AsyncTask worker thread and hands the parsed JSON body to
 * onPostExecute, which subclasses override to update the model. Subclasses pass the URL and log
 * tag through the constructor and may set a method and body before the task runs. A non-200 reply
 * or any caught failure yields null after logging. A 400 reply or an I/O error also triggers a
 * call on the activity.
 */
package com.calnorel.gusher.hitbox.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HitboxAPIAsyncTask extends AsyncTask<Void, Void, JSONObject> {
    /**
     * Method and data are read in doInBackground, so setMethod and setData must come before
     * execute; with no method set, the connection's default applies.
     */
    private String urlString;
    private String method;
    private String data;
    protected HitboxModel model;
    protected HitboxActivity activity;
    protected final String tag;

    public HitboxAPIAsyncTask(HitboxModel model, HitboxActivity activity, String urlString, String tag) {
        this.urlString = urlString;
        this.model = model;
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);

            Log.i(tag, "New request to " + url.getHost());

            urlConnection = (HttpURLConnection) url.openConnection();

            if (method != null) urlConnection.setRequestMethod(method);

            // Getting the output stream opens the connection and sends the UTF-8 body before the
            // response code is requested.
            if (data != null) {
                byte[] bytes = data.getBytes("UTF-8");
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(bytes);
                outputStream.close();
            }

            urlConnection.connect();

            int statusCode = urlConnection.getResponseCode();
            // Only status 200 is parsed; lines are joined with newlines, and the whole body must
            // be one JSON object.
            if (statusCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                return new JSONObject(builder.toString());
            } else {
                Log.e(tag, "responseCode = " + statusCode);
                if (statusCode == 400) {
                    // This call and handleIOError run on the worker thread, not the UI thread.
                    activity.handleIncorrectAuthData();
                }
            }
        } catch (MalformedURLException e) {
            Log.w(tag, "uri exception", e);
            Analytics.logException(e);
        } catch (IOException e) {
            Log.w(tag, "http query exception", e);
            activity.handleIOError();
        } catch (JSONException e) {
            Log.w(tag, "json exception", e);
            Analytics.logException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
