/*
 * Runs Twitch jobs through TwitchScreen, which opens the Twitch screen with a local API and a
 * StreamingService and shares its TwitchStream. The jobs are the OAuth page and sign-in with a
 * token, the channel fetch and update, choosing an ingest and streaming to the local RtmpServer,
 * chat preview against a local IRC server through the companion TwitchService, and logging out.
 * Each test gets a fresh TwitchScreen in setUp, closed in tearDown, and checks both views and
 * TwitchStream fields, with await polling for results that arrive asynchronously.
 */
package com.calnorel.gusher.twitch;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.Button;

import com.calnorel.gusher.HostDevices;
import com.calnorel.gusher.R;
import com.calnorel.gusher.RtmpServer;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.StreamState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import localserver.TwitchIrc;

import static com.calnorel.gusher.TestHost.await;
import static com.calnorel.gusher.twitch.TwitchScreen.menuItem;
import static com.calnorel.gusher.twitch.TwitchScreen.pick;
import static com.calnorel.gusher.twitch.TwitchScreen.shown;
import static com.calnorel.gusher.twitch.TwitchScreen.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Twitch jobs from the app's start (MainActivity -> Twitch) against the local Twitch API and chat
 * server (localserver.TwitchApi on api.twitch.tv, localserver.TwitchIrc on irc.twitch.tv).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitchJobsTest {

    private TwitchScreen host;
    /**
     * The same TwitchStream the screen updates, so tests read sign-in, channel and ingest results
     * from it.
     */
    private TwitchStream stream;

    @Before
    public void setUp() throws Exception {
        host = new TwitchScreen();
        stream = host.stream;
    }

    @After
    public void tearDown() {
        // Runs after every test, including those whose assertions failed.
        host.close();
    }

    @Test
    public void signInOnTheWebPageShowsTheChannelScreen() {
        // Not signed in, so the screen starts on the auth fragment and its web view.
        TwitchActivity twitch = host.open();
        assertTrue(shown(twitch) instanceof TwitchAuthFragment);
        Uri page = Uri.parse(shadowOf(TwitchScreen.webView(twitch)).getLastLoadedUrl());
        // Scheme, host and path are compared apart from the query, whose parameters are checked
        // one by one.
        assertEquals("https://id.twitch.tv/oauth2/authorize", page.getScheme() + "://" + page.getHost() + page.getPath());
        assertEquals("token", page.getQueryParameter("response_type"));
        assertEquals(twitch.getString(R.string.twitch_client_id), page.getQueryParameter("client_id"));
        assertEquals("http://localhost", page.getQueryParameter("redirect_uri"));
        assertEquals(TwitchScreen.SCOPE, page.getQueryParameter("scope"));

        // Completing sign-in stores the token and scope on the stream and switches to the channel
        // fragment.
        signIn(twitch, TwitchScreen.TOKEN);
        assertEquals(TwitchScreen.TOKEN, stream.getAccessToken());
        assertEquals(TwitchScreen.SCOPE, stream.getScope());
        assertTrue(shown(twitch) instanceof TwitchChannelFragment);
    }

    @Test
    public void channelIsFetchedShownAndUpdated() {
        TwitchActivity twitch = host.openSignedIn();
        TextView name = twitch.findViewById(R.id.channelNameText);
        EditText status = twitch.findViewById(R.id.channelStatusInput);
        EditText game = twitch.findViewById(R.id.gameInput);
        // Channel data arrive from the local API asynchronously, so the test waits for the name
        // before reading the other fields.
        await(() -> "Gusher".contentEquals(name.getText()));
        assertEquals("Speedrun night", status.getText().toString());
        assertEquals("Doom", game.getText().toString());
        assertEquals("http://www.twitch.tv/gusher", stream.getUrl());
        // The API records each request as method, path and token, the form matched here.
        assertTrue(host.api.requests.contains("GET /kraken/channel " + TwitchScreen.TOKEN));
        assertTrue(host.api.requests.contains("GET /kraken/ingests " + TwitchScreen.TOKEN));

        status.setText("Casual Friday");
        game.setText("Quake");
        TextView update = twitch.findViewById(R.id.updateChannelButton);
        // Editing status or game reveals the update button.
        assertTrue(update.isShown());
        update.performClick();
        // Waits for the stream to take the new status; the PUT is then looked up in the API's
        // record.
        await(() -> "Casual Friday".equals(stream.getChannelStatus()));
        assertTrue(host.api.requests.contains("PUT /kraken/channels/gusher " + TwitchScreen.TOKEN));
        assertEquals("Quake", stream.getGame());
        assertEquals("Casual Friday", status.getText().toString());
        // Once the stream matches the inputs, the update button hides again.
        assertFalse(update.isShown());
    }

    @Test
    public void chosenIngestIsWhereStartStreamsUntilStop() throws Exception {
        // Only this test streams, so only it installs HostDevices.
        HostDevices.install();
        // try-with-resources closes the RTMP server even when an assertion fails.
        try (RtmpServer nginx = RtmpServer.start()) {
            TwitchActivity twitch = host.openSignedIn();
            // First list received: the server's default ingest is chosen.
            assertEquals("rtmp://live-sfo.twitch.tv/app/live_42_secret", stream.getStreamUrl());

            pick(twitch, R.id.ingestMenuItem);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The server's two, and the built-in one that was current when the list came.
            assertEquals(3, dialog.getListView().getCount());
            assertEquals(0, dialog.getListView().getCheckedItemPosition());
            // Item 1 is the Frankfurt ingest, whose name the stream reports afterwards.
            shadowOf(dialog).clickOnItem(1);
            shown(twitch);
            assertEquals("EU: Frankfurt, DE", stream.getIngestName());

            // live-fra.twitch.tv (like the built-in live-prg) is this machine's nginx; its
            // application "app" records the stream.
            Button start = twitch.findViewById(R.id.startStopButton);
            start.performClick();
            shown(twitch);
            HostDevices.answerConsent(true);
            StreamingService service = host.service;
            // Both the streamer state and the server's publish log are awaited, since either can
            // come first.
            await(() -> service.getStreamer().getState() == StreamState.STREAMING
                    && nginx.log().contains("name='live_42_secret'"));
            // The connect went to the chosen Frankfurt ingest's application app, not to the
            // default ingest.
            assertTrue(nginx.log().contains("tc_url='rtmp://live-fra.twitch.tv/app'"));
            assertEquals(twitch.getString(R.string.stop_broadcasting_button), start.getText().toString());
            start.performClick();
            await(() -> service.getStreamer().getState() == StreamState.READY);
            // Recordings are matched by the stream key as name prefix; get fails the test if there
            // is none.
            File recording = nginx.recordings().stream()
                    .filter(f -> f.getName().startsWith("live_42_secret")).findFirst().get();
            assertTrue(RtmpServer.readFlv(recording).stream().anyMatch(RtmpServer.Tag::isKeyFrame));
        }
    }

    @Test
    public void chatPreviewShowsChannelChatUntilNotice() throws Exception {
        // Started before the screen opens and stopped in the finally block, so chat has a server
        // to join.
        TwitchIrc irc = new TwitchIrc(host.api).start();
        try {
            TwitchActivity twitch = host.openSignedIn();
            // The screen put StreamingService on Twitch, which starts its companion service.
            Intent companion = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Other services may have been started first, so intents are taken until
            // TwitchService's turns up.
            while (!TwitchService.class.getName().equals(companion.getComponent().getClassName())) {
                companion = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            // Robolectric only records started services, so the companion is created and given its
            // start command here.
            ServiceController<TwitchService> chatService =
                    Robolectric.buildService(TwitchService.class, companion).create().startCommand(0, 1);

            pick(twitch, R.id.chatPreviewMenuItem);
            assertTrue(stream.isChatPreview());
            // Waits up to 10 seconds for the join, then checks that the login came first: PASS
            // with the oauth:-prefixed token, then NICK.
            assertTrue(irc.awaitReceived("JOIN #gusher", 10_000));
            assertEquals("PASS oauth:" + TwitchScreen.TOKEN, irc.received.get(0));
            assertEquals("NICK gusher", irc.received.get(1));
            // A toast tells the user that chat began.
            await(() -> ShadowToast.showedToast(twitch.getString(R.string.chat_started_toast)));

            // A channel message is shown as a toast in the form sender: text.
            irc.say("#gusher", "viewer", "hello there :)");
            await(() -> ShadowToast.showedToast("viewer: hello there :)"));
            // The client must answer the server's PING with PONG.
            irc.ping();
            assertTrue(irc.awaitReceived("PONG tmi.twitch.tv", 10_000));

            // The menu turns it off and on again.
            assertTrue(menuItem(twitch, R.id.chatPreviewMenuItem).isChecked());
            pick(twitch, R.id.chatPreviewMenuItem);
            // Turning preview off leaves the channel and shows the stopped toast; turning it on
            // again joins once more.
            await(() -> irc.joined("#gusher") == 0 && ShadowToast.showedToast(twitch.getString(R.string.chat_stopped_toast)));
            pick(twitch, R.id.chatPreviewMenuItem);
            await(() -> irc.joined("#gusher") == 1);

            // A ban notice is shown as a toast and makes the client leave the channel.
            irc.notice("#gusher", "You are permanently banned from talking in gusher.");
            await(() -> ShadowToast.showedToast("You are permanently banned from talking in gusher.")
                    && irc.joined("#gusher") == 0);
            // The companion service is destroyed inside try, before the IRC server stops.
            chatService.destroy();
        } finally {
            irc.stop();
        }
    }

    @Test
    public void logOutFromTheMenuReturnsToSignIn() {
        TwitchActivity twitch = host.openSignedIn();
        pick(twitch, R.id.logOutMenuItem);
        // Logging out returns to the auth fragment and hides the log-out item.
        assertTrue(shown(twitch) instanceof TwitchAuthFragment);
        assertFalse(menuItem(twitch, R.id.logOutMenuItem).isVisible());
        // All account data on the stream is cleared: the logged-in flag, key, name and stream URL.
        assertFalse(stream.isLoggedIn());
        assertNull(stream.getStreamKey());
        assertNull(stream.getName());
        assertNull(stream.getStreamUrl());
    }
}
