/*
 * Base for the live event tasks: it builds an OAuth2-authorized YouTube client on the background
 * thread and carries state changes to the model on the UI thread. Subclasses call
 * super.doInBackground before touching youtube, then report each step through setLiveEventState.
 * That method publishes the enum name as progress, and onProgressUpdate sets it on the model.
 * onPreExecute publishes CONNECTING and arms a 20-second timer that cancels a task still running,
 * after which onCancelled records ERROR_TIMEOUT.
 */
package com.calnorel.gusher.youtube.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.calnorel.gusher.R;
import com.calnorel.gusher.youtube.LiveEventState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubeModel;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveEventAsyncTask extends AsyncTask<Void, String, Boolean> {
  /**
   * Shared by every task, so each instance gets its own tag suffix; for example, the third task
   * created of any kind logs as gsh_EndLiveEventAT-3 if it is an end task.
   */
  private static final AtomicInteger instanceCount = new AtomicInteger(0);
  /**
   * Milliseconds before the handler in onPreExecute cancels the task.
   */
  private final int TIMEOUT = 20000;

  protected final String tag;

  protected YouTube youtube;
  protected YouTubeModel model;
  protected YouTubeActivity activity;
  // These objects are used to verify user authorization and build the
  // YouTube object used to make the API calls.
  private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
  private final JsonFactory jsonFactory = new GsonFactory();

  public LiveEventAsyncTask(YouTubeModel model, YouTubeActivity activity, String tag) {
    super();
    this.model = model;
    this.activity = activity;
    this.tag = tag + "-" + instanceCount.incrementAndGet();
  }

  @Override
  protected void onPreExecute() {
    setLiveEventState(LiveEventState.CONNECTING);
    // Handler() binds to the current thread's looper, and onPreExecute runs on the UI thread, so
    // the timeout check runs there too.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        Log.i(tag, "Timeout handler, getStatus() = " + getStatus());
        // Only a running task is cancelled; a finished one reports FINISHED and is left alone.
        // cancel(true) interrupts the worker thread, which is what stops the sleep in
        // StartLiveEventAsyncTask.
        if (getStatus() == Status.RUNNING) {
          cancel(true);
          Log.i(tag, "cancel");
        }
      }
    }, TIMEOUT);
  }

  @Override
  protected Boolean doInBackground(Void... arg0) {
    GoogleAccountCredential credential =
        GoogleAccountCredential.usingOAuth2(activity, Arrays.asList(YouTubeModel.SCOPES));
    credential.setSelectedAccountName(model.getAccountName());
    youtube = new YouTube.Builder(transport, jsonFactory, credential)
        .setApplicationName(activity.getString(R.string.app_name))
        .build();
    setLiveEventState(LiveEventState.CONNECTED);
    return true;
  }

  protected void setLiveEventState(LiveEventState newState) {
    Log.i(tag, "LiveEventState = " + newState);
    // Safe to call from doInBackground; the name is turned back into the enum with valueOf in
    // onProgressUpdate.
    publishProgress(newState.name());
  }

  @Override
  protected void onProgressUpdate(String... values) {
    if (values.length == 1) {
      model.setLiveEventState(LiveEventState.valueOf(values[0]));
    }
  }

  @Override
  protected void onCancelled() {
    Log.i(tag, "TIMEOUT");
    // Set directly on the model because this runs on the UI thread, and onPostExecute is not
    // called for a cancelled task.
    model.setLiveEventState(LiveEventState.ERROR_TIMEOUT);
  }
}
