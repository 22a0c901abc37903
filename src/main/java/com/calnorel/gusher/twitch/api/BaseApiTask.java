/*
 * Runs one Twitch API request on a worker thread and hands the parsed JSON object, or null on any
 * failure, to onResult on the main thread. Subclasses fix the URL in the constructor, may set a
 * method and a JSON body before execute, and override onResult, calling this version first.
 * doInBackground records in two flags whether a failure was an auth error or a network error, and
 * onResult reads them. A static counter shared by every task tracks consecutive network failures.
 */
package com.calnorel.gusher.twitch.api;

import android.os.AsyncTask;
import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.twitch.TwitchStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApiTask extends AsyncTask<Void, Void, JSONObject> {
    /**
     * Static, so it counts consecutive network failures across all tasks and subclasses, not per
     * request; only a non-null response sets it back to 0.
     */
    private static int retryCount = 0;

    private TwitchStream stream;
    private String url;
    private String requestMethod;
    private JSONObject requestBody;
    /**
     * Set on the worker thread in doInBackground and read on the main thread in onResult; at most
     * one of the two flags is set per run.
     */
    private volatile boolean authFailed;
    private volatile boolean networkFailed;
    private final String logTag;

    public BaseApiTask(TwitchStream stream, String url, String logTag) {
        this.stream = stream;
        this.url = url;
        this.logTag = logTag;
    }

    protected void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    protected void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    protected TwitchStream getStream() {
        return stream;
    }

    @Override
    protected JSONObject doInBackground(Void[] params) {
        HttpURLConnection conn = null;

        try {
            Log.i(logTag, "New request to " + url);

            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setRequestProperty("Accept", "application/vnd.twitchtv.v3+json");
            conn.setRequestProperty("Authorization", "OAuth " + stream.getAccessToken());
            if(requestMethod!=null) {
                conn.setRequestMethod(requestMethod);
            }

            if(requestBody!=null) {
                conn.setRequestProperty("Content-Type", "application/json");
                // setDoOutput must come before getOutputStream; with no method set,
                // HttpURLConnection sends a request that has a body as POST.
                conn.setDoOutput(true);
                Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                writer.write(requestBody.toString());
                writer.flush();
                writer.close();
            }

            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, yields null. Only 401 and 403
            // set authFailed, so onResult logs out; for any other code neither flag is set and
            // onResult does nothing.
            if(responseCode!=HttpURLConnection.HTTP_OK) {
                authFailed = responseCode==HttpURLConnection.HTTP_UNAUTHORIZED
                        || responseCode==HttpURLConnection.HTTP_FORBIDDEN;

                Analytics.sendTwitchFailure(logTag, "response code: " + responseCode);
                return null;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder responseBuilder = new StringBuilder();

            while ((inputLine = in.readLine()) != null){
                responseBuilder.append(inputLine);
                responseBuilder.append("\n");
            }

            Analytics.sendTwitchSuccess(logTag);
            return new JSONObject(responseBuilder.toString());
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch has to stay before
            // the IOException one, or a bad URL would count as a network failure.
            Log.w(logTag, "uri exception", e);
            Analytics.sendTwitchThrowable(logTag, e);
            Analytics.reportException(e);
        } catch (IOException e) {
            Log.w(logTag, "http query exception", e);
            // Only this path sets networkFailed, which drives the token-clearing retry in
            // onResult; URL and JSON errors are reported but neither retry nor log out.
            networkFailed = true;
            Analytics.sendTwitchThrowable(logTag, e);
        } catch (JSONException e) {
            Log.w(logTag, "json exception", e);
            Analytics.sendTwitchThrowable(logTag, e);
            Analytics.reportException(e);
        } finally {
            if(conn!=null) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * org.json's getString returns a JSON null value as the text "null"; this maps that text back
     * to Java null, and it treats a real "null" string the same way.
     */
    protected String nullIfLiteralNull(String str) {
        return "null".equals(str) ? null : str;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        onResult(response);
    }

    /**
     * Subclasses call this first and parse only a non-null response. An auth failure logs
     * out. A network failure drops the access token while retryCount is 0 to 5, and the 7th
     * consecutive failure logs out.
     */
    protected void onResult(JSONObject response) {
        super.onPostExecute(response);

        if(response==null) {
            if(authFailed) {
                stream.logOut();
            } else if(networkFailed) {
                if(retryCount>5) {
                    Analytics.sendNonFatalException(null, "twitch error loop");
                    Log.e(logTag, "error loop stopped");
                    stream.logOut();
                } else {
                    retryCount++;
                    stream.clearAccessToken();
                }
            }
        } else {
            retryCount = 0;
        }
    }
}
