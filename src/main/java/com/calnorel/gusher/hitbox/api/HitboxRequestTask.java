/*
 * Runs one HTTP request on a background thread and returns the parsed JSON body, or null on any
 * failure. Subclasses pass the URL and log tag, may call setMethod and setBody before execute, and
 * read the result in onPostExecute on the UI thread. Two failures call the activity from the
 * background thread: HTTP 400 reports a failed login and I/O errors report a network problem.
 * Malformed URLs and bad JSON are only logged and reported.
 */
package com.calnorel.gusher.hitbox.api;

import android.os.AsyncTask;
import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.hitbox.HitboxSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HitboxRequestTask extends AsyncTask<Void, Void, JSONObject> {

    protected final String logTag;
    protected HitboxSession session;
    protected HitboxActivity activity;
    private String url;
    private String method;
    private String body;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public HitboxRequestTask(HitboxSession session, HitboxActivity activity, String url, String logTag) {
        this.url = url;
        this.session = session;
        this.activity = activity;
        this.logTag = logTag;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return request(params);
    }

    protected JSONObject request(Void... params) {
        HttpURLConnection urlConn = null;
        try {
            URL aURL = new URL(url);
            // Only the host is logged; the key request's full URL carries the auth token.
            Log.i(logTag, "New request to " + aURL.getHost());
            urlConn = (HttpURLConnection) aURL.openConnection();
            if (method != null) {
                urlConn.setRequestMethod(method);
            }
            // The body must be written before connect and getResponseCode, and closing the stream
            // finishes it.
            if (body != null) {
                urlConn.setDoOutput(true);
                byte[] raw = body.getBytes("UTF-8");
                OutputStream os = urlConn.getOutputStream();
                os.write(raw);
                os.close();
            }

            urlConn.connect();

            int responseCode = urlConn.getResponseCode();
            // Only 200 is parsed; any other code, including other 2xx, ends with null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line breaks, so a newline is added back after each line.
                    sb.append(line);
                    sb.append("\n");
                }
                return new JSONObject(sb.toString());
            } else {
                Log.e(logTag, "responseCode = " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Runs on the background thread, which is why the activity posts its toast
                    // with runOnUiThread.
                    activity.onAuthFailed();
                }
            }
        } catch (MalformedURLException e) {
            Log.w(logTag, "uri exception", e);
            Analytics.reportException(e);
        } catch (IOException e) {
            Log.w(logTag, "http query exception", e);
            activity.onNetworkError();
        } catch (JSONException e) {
            Log.w(logTag, "json exception", e);
            Analytics.reportException(e);
        } finally {
            // Runs on every path, including the early return of the parsed body.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return null;
    }

}
