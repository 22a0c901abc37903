/*
 * Base class for Twitch API calls: it sends one HTTP request on a background thread and reacts to
 * auth failures on the UI thread. doInBackground adds the client, API-version and OAuth headers,
 * and applies the optional method and JSON body that subclasses set in their constructors. It
 * returns the parsed body only for status 200, otherwise null. onPostExecute then logs out on 401
 * or 403, or asks the model for a new token after an I/O error, and subclasses call it before
 * reading the result.
 */
package com.calnorel.gusher.twitch.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asynchronous task to handle Twitch API requests.
 */
public class TwitchAPIAsyncTask extends AsyncTask<Void, Void, JSONObject> {
    /**
     * Refresh limit for tokenRefreshCount. Refreshes run while the count is at most 5, so six
     * consecutive refreshes happen and the seventh failure logs out.
     */
    private static final int MAX_TOKEN_REFRESH = 5;
    /**
     * Static, so every task adds to one counter, and any successful response resets it to 0.
     */
    private static int tokenRefreshCount;

    private final String tag;
    private TwitchModel model;
    private String urlString;
    private JSONObject requestJson;
    private String method;
    /**
     * Both flags are written in doInBackground on the worker thread and read in onPostExecute on
     * the UI thread, hence volatile.
     */
    private volatile boolean logOut;
    private volatile boolean refreshToken;

    public TwitchAPIAsyncTask(TwitchModel model, String url, String tag) {
        this.model = model;
        this.urlString = url;
        this.tag = tag;
    }

    @Override
    protected JSONObject doInBackground(Void... nothing) {
        HttpURLConnection urlConnection = null;
        BufferedReader in = null;
        try {
            Log.i(tag, "New request to " + urlString);
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");
            urlConnection.setRequestProperty("Accept", "application/vnd.twitchtv.v5+json");
            urlConnection.setRequestProperty("Authorization", "OAuth " + model.getAccessToken());
            // Method and body must be applied before connecting; with neither set the connection
            // keeps its default GET.
            if (method != null) urlConnection.setRequestMethod(method);
            if (requestJson != null) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Writing the body opens the connection's output stream, so the Content-Type
                // header is set just before it.
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                bufferedWriter.write(requestJson.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
            }
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            Log.i(tag, "response code: " + responseCode);
            if (responseCode == 200) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are rejoined with newlines so the full response text is parsed as one
                    // JSON object.
                    sb.append(line).append("\n");
                }
                Analytics.logTwitchSuccessEvent(tag);
                return new JSONObject(sb.toString());
            } else {
                // Only 401 and 403 mark the session as invalid. Any other non-200 code returns
                // null with neither flag set, so onPostExecute takes no auth action.
                logOut = responseCode == 401 /*401 UNAUTHORIZED*/
                        || responseCode == 403 /*403 FORBIDDEN*/;
                Analytics.logTwitchErrorEvent(tag, "response code: " + responseCode);
            }
        } catch (MalformedURLException e) {
            Log.w(tag, "uri exception", e);
            Analytics.logTwitchErrorEvent(tag, e);
            Analytics.logException(e);
        } catch (IOException e) {
            Log.w(tag, "http query exception", e);
            // Any I/O failure sets refreshToken, so onPostExecute asks the model for a new access
            // token.
            refreshToken = true;
            Analytics.logTwitchErrorEvent(tag, e);
        } catch (JSONException e) {
            Log.w(tag, "json exception", e);
            Analytics.logTwitchErrorEvent(tag, e);
            Analytics.logException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Maps the literal text "null", which org.json's getString yields for JSON null, to a Java
     * null; any other string passes through unchanged.
     */
    protected String decodeNull(String value) {
        return "null".equals(value) ? null : value;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (result == null) {
            // log out if needed
            if (logOut) {
                model.logOut();
            } else if (refreshToken) {
                // Trace: at counts 0 through 5 the count is incremented and a refresh requested.
                // At 6 the loop is cut and the user is logged out.
                if (tokenRefreshCount > MAX_TOKEN_REFRESH) {
                    Analytics.logException(null, "twitch error loop");
                    Log.e(tag, "error loop stopped");
                    model.logOut();
                } else {
                    tokenRefreshCount ++;
                    model.refreshAccessToken();
                }
            }
        } else {
            tokenRefreshCount = 0;
        }
    }

    protected TwitchModel getModel() {
        return model;
    }

    protected void setMethod(String method) {
        this.method = method;
    }

    /**
     * Subclasses call this and setMethod from their constructors, before execute, because
     * doInBackground reads both fields.
     */
    protected void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }
}
