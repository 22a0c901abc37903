/*
 * Tests creating and updating a YouTube event. Create must insert the broadcast, insert the stream
 * and bind them, in that order, carrying the form's title, description, privacy and the chosen
 * video quality. The second test covers the form: create enabled only for a non-blank title, the
 * update button shown only when an existing event's fields differ, and CONNECTING applied as soon
 * as an update is clicked.
 */
package com.calnorel.gusher.youtube;

import android.os.AsyncTask;
import android.widget.Spinner;

import com.calnorel.gusher.AppPreferences;
import com.calnorel.gusher.R;
import com.calnorel.gusher.VideoQuality;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class YouTubeEventTest extends YouTubeScreen {

    @Test
    public void createInsertsAndBindsBroadcastAndStream() {
        signedIn();
        // commit writes at once, so the create below reads 480p and the stream's format comes out
        // as "480p".
        AppPreferences.getPreferences(activity).edit()
                .putString(AppPreferences.QUALITY_KEY, VideoQuality.QUALITY_480P.name()).commit();
        type(R.id.descriptionInput, "all about tea");
        ((Spinner) view(R.id.privacyStatusSpinner)).setSelection(PrivacyStatus.LISTED.ordinal());
        create("Tea time");

        // The first GET comes from signing in; the other three are the create's steps in order.
        assertEquals(Arrays.asList("GET /youtube/v3/liveBroadcasts", "POST /youtube/v3/liveBroadcasts",
                "POST /youtube/v3/liveStreams", "POST /youtube/v3/liveBroadcasts/bind"), server.requests());
        JsonObject broadcast = server.broadcast(ACCOUNT, prefs.getLiveEventId());
        JsonObject snippet = broadcast.getAsJsonObject("snippet");
        assertEquals("Tea time", snippet.get("title").getAsString());
        assertEquals("all about tea", snippet.get("description").getAsString());
        assertEquals("public", broadcast.getAsJsonObject("status").get("privacyStatus").getAsString());
        assertEquals("ready", broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString());
        Instant start = OffsetDateTime.parse(snippet.get("scheduledStartTime").getAsString()).toInstant();
        // The start is scheduled about 300 seconds after now; 30 seconds of slack allow for run
        // time.
        assertTrue(start.toString(), Math.abs(Duration.between(Instant.now().plusSeconds(300), start).getSeconds()) < 30);

        JsonObject stream = server.stream(ACCOUNT, broadcast.getAsJsonObject("contentDetails").get("boundStreamId").getAsString());
        JsonObject cdn = stream.getAsJsonObject("cdn");
        assertEquals("480p", cdn.get("format").getAsString());
        assertEquals("rtmp", cdn.get("ingestionType").getAsString());
        JsonObject ingestion = cdn.getAsJsonObject("ingestionInfo");
        // The stored stream URL is the ingestion address, '/', then the stream name.
        assertEquals(ingestion.get("ingestionAddress").getAsString() + "/" + ingestion.get("streamName").getAsString(),
                prefs.getStreamUrl());

        assertVisible(true, view(R.id.startStopButton));
        assertVisible(false, view(R.id.createButton));
        assertTrue(view(R.id.endButton).isEnabled());
    }

    @Test
    public void formEnablesCreateAndSendsUpdates() {
        signedIn();
        assertFalse(view(R.id.createButton).isEnabled());
        // A title of only spaces counts as blank, so create stays disabled.
        type(R.id.titleInput, "  ");
        assertFalse(view(R.id.createButton).isEnabled());
        type(R.id.titleInput, "Tea");
        assertTrue(view(R.id.createButton).isEnabled());
        // no event yet: no update
        type(R.id.descriptionInput, "cups");
        assertVisible(false, view(R.id.updateBroadcastButton));

        create("Tea");
        // Right after create the form matches the event, so there is nothing to update.
        assertVisible(false, view(R.id.updateBroadcastButton));
        type(R.id.titleInput, "More tea");
        assertVisible(true, view(R.id.updateBroadcastButton));
        // An empty title hides update even though it differs from the event.
        type(R.id.titleInput, "");
        assertVisible(false, view(R.id.updateBroadcastButton));
        type(R.id.titleInput, "More tea");

        // Another task holds the serial executor, so CONNECTING is applied before the update runs.
        CountDownLatch busy = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocker keeps the update task
        // waiting until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        click(R.id.updateBroadcastButton);
        // CONNECTING is set on the click itself, before the update task can run.
        assertEquals(BroadcastState.CONNECTING, prefs.getLiveEventState());
        busy.countDown();
        // Six requests: the four from create, then the update's GET and PUT.
        await(() -> server.requests().size() == 6 && prefs.getLiveEventState() == BroadcastState.READY);
        assertEquals(Arrays.asList("GET /youtube/v3/liveBroadcasts", "PUT /youtube/v3/liveBroadcasts"),
                server.requests().subList(4, 6));
        JsonObject broadcast = server.broadcast(ACCOUNT, prefs.getLiveEventId());
        assertEquals("More tea", broadcast.getAsJsonObject("snippet").get("title").getAsString());
        assertEquals("cups", broadcast.getAsJsonObject("snippet").get("description").getAsString());
        // After the update, the form matches the event again, so the button hides.
        assertVisible(false, view(R.id.updateBroadcastButton));
    }
}
