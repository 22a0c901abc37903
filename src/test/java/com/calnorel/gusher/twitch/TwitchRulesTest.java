/*
 * Checks the rules the Twitch part keeps: how ingest lists merge with the current choice, how the
 * sign-in redirect is read, when API failures sign out or only drop the token, and how IRC lines
 * are split. Each test gets a fresh TwitchScreen in setUp, which resets the process-wide
 * TwitchStream and starts the local API, and tearDown closes it again. stream is the same
 * TwitchStream the app's screens and tasks use, so calls made here and the tasks' answers act on
 * one shared object. API tasks run at once on the calling thread, so once fetchChannel idles the
 * main looper the answer has already been applied.
 */
package com.calnorel.gusher.twitch;

import android.os.AsyncTask;
import android.os.Looper;

import com.calnorel.gusher.IrcMessage;
import com.calnorel.gusher.twitch.api.GetChannelTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calnorel.gusher.twitch.TwitchScreen.SCOPE;
import static com.calnorel.gusher.twitch.TwitchScreen.TOKEN;
import static com.calnorel.gusher.twitch.TwitchScreen.redirect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the Twitch jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TwitchRulesTest {

    /**
     * Ingest template as the local API lists its default; {stream_key} is replaced by the stream
     * key when a URL is built.
     */
    private static final String SFO = "rtmp://live-sfo.twitch.tv/app/{stream_key}";
    /**
     * Name expected for the built-in ingest entry; the first list in the test lacks it, so it is
     * kept after the listed ones.
     */
    private static final String DEFAULT_NAME = "US West: San Francisco, CA";

    private TwitchScreen host;
    private TwitchStream stream;

    @Before
    public void setUp() throws Exception {
        // Must run before every test: the constructor clears the singleton and retry count and
        // starts the local API.
        host = new TwitchScreen();
        stream = host.stream;
    }

    @After
    public void tearDown() {
        // Without this the next test would see this test's TwitchStream, failure count and running
        // server.
        host.close();
    }

    @Test
    public void ingestListMergeAndSelection() {
        // Before any list: the built-in ingest is the only choice, and a URL needs the stream key.
        assertArrayEquals(new String[]{DEFAULT_NAME}, stream.getIngestNames());
        assertEquals(0, stream.getSelectedIngestPosition());
        assertNull(stream.getStreamUrl());
        // With key k1 the built-in template gives the URL checked next, while getStreamUrl stayed
        // null without a key.
        stream.setStreamKey("k1");
        assertEquals("rtmp://live-prg.twitch.tv/app/k1", stream.getStreamUrl());

        // The first list lacks the current URL, which is kept as an extra entry; the list's default
        // becomes the choice.
        stream.setIngests(new String[]{"A", "B"}, new String[]{"rtmp://a/app/{stream_key}", SFO}, "B", SFO);
        // Trace: A and B from the list plus the kept current entry give three names; the default B
        // sits at position 1, so the URL comes from SFO with k1.
        assertArrayEquals(new String[]{"A", "B", DEFAULT_NAME}, stream.getIngestNames());
        assertEquals(1, stream.getSelectedIngestPosition());
        assertEquals("rtmp://live-sfo.twitch.tv/app/k1", stream.getStreamUrl());

        // A later list keeps the user's choice, listed or not; positions outside the list are ignored.
        stream.setSelectedIngestPosition(0);
        // The user chose A at position 0; the new list holds only B, so A is kept after it and
        // stays selected at position 1.
        stream.setIngests(new String[]{"B"}, new String[]{SFO}, "B", SFO);
        assertArrayEquals(new String[]{"B", "A"}, stream.getIngestNames());
        assertEquals(1, stream.getSelectedIngestPosition());
        // With two entries, 2 and -1 are both out of range, so the selection stays on A, as the
        // next checks show.
        stream.setSelectedIngestPosition(2);
        stream.setSelectedIngestPosition(-1);
        assertEquals("A", stream.getIngestName());
        assertEquals("rtmp://a/app/k1", stream.getStreamUrl());
    }

    @Test
    public void authRedirectParsing() {
        // open goes through MainActivity's Twitch button, so the sign-in web view is the screen
        // shown.
        TwitchActivity twitch = host.open();
        // Pages other than the redirect URI load in the web view.
        assertFalse(redirect(twitch, "https://id.twitch.tv/oauth2/authorize?response_type=token"));
        assertFalse(stream.isLoggedIn());

        // Any error or a token without scope signs out fully (e.g. the chat preview switch too).
        String[] refused = {
                "http://localhost/#error=access_denied&error_description=The+user+denied",
                "http://localhost/?error=redirect_mismatch",
                "http://localhost/#access_token=" + TOKEN,
                "http://localhost/"};
        for (String url : refused) {
            // Chat preview is switched on before each URL so the test can see that signing out
            // clears it too.
            stream.setChatPreview(true);
            assertTrue(url, redirect(twitch, url));
            assertFalse(url, stream.isLoggedIn());
            assertFalse(url, stream.isChatPreview());
        }

        // The fragment's values are URL-decoded.
        assertTrue(redirect(twitch, "http://localhost/#scope=user_read%20chat_login&access_token=" + TOKEN));
        assertEquals(TOKEN, stream.getAccessToken());
        assertEquals("user_read chat_login", stream.getScope());
    }

    @Test
    public void apiFailuresLogOutOrRetry() throws Exception {
        // 401 (unknown token) and 403 (another's channel) log out; other answers keep the sign-in.
        stream.setAuthorized("revoked", SCOPE);
        // The local API does not know this token and answers 401, which clears the scope.
        fetchChannel();
        assertNull(stream.getScope());
        stream.setAuthorized(TOKEN, SCOPE);
        // A channel URL the API does not know gets another answer, so the token must survive.
        stream.updateChannel("other", "Other", "https://api.twitch.tv/kraken/nowhere", null, null, null);
        stream.updateChannel("status", "game");
        // Idling delivers the task's result on the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TOKEN, stream.getAccessToken());
        // The URL of a channel other than the user's gets 403, which logs out.
        stream.updateChannel("other", "Other", "https://api.twitch.tv/kraken/channels/other", null, null, null);
        stream.updateChannel("status", "game");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stream.getScope());

        // Network failures drop only the token (a new sign-in follows) six times in a row; the
        // seventh logs out. An answer in between starts the count again.
        host.api.stop();
        // Each failure drops the token but keeps the scope, six times running.
        for (int failure = 1; failure <= 6; failure++) {
            stream.setAuthorized(TOKEN, SCOPE);
            fetchChannel();
            assertNull(stream.getAccessToken());
            assertEquals(SCOPE, stream.getScope());
        }
        // One answered request resets the shared failure count, so the next run starts again from
        // one.
        host.api.start();
        stream.setAuthorized(TOKEN, SCOPE);
        fetchChannel();
        assertEquals("gusher", stream.getName());
        host.api.stop();
        // After the reset, failures one to six keep the scope and the seventh clears it.
        for (int failure = 1; failure <= 7; failure++) {
            stream.setAuthorized(TOKEN, SCOPE);
            fetchChannel();
            assertEquals(failure == 7 ? null : SCOPE, stream.getScope());
        }
        // Logging out after the seventh failure also forgets the channel name fetched before.
        assertNull(stream.getName());
    }

    private void fetchChannel() {
        // The executor was set to run tasks inline, so the background part finishes inside this
        // call; the idle then delivers the result.
        new GetChannelTask(stream).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ircMessageParsing() {
        // The trailing part starts at the first " :" after the parameters, so later colons stay in
        // the text.
        IrcMessage chat = new IrcMessage(":viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #gusher :hi :) see :here");
        assertEquals("viewer", chat.getNick());
        assertEquals("PRIVMSG", chat.getCommand());
        assertEquals("hi :) see :here", chat.getTrailing());

        // A prefix without '!' still gives the nick from the text before '@'; with no " :" there
        // is no trailing part.
        IrcMessage hostOnly = new IrcMessage(":mod@mod.tmi.twitch.tv JOIN #gusher");
        assertEquals("mod", hostOnly.getNick());
        assertEquals("JOIN", hostOnly.getCommand());
        assertNull(hostOnly.getTrailing());

        // A server prefix with neither '!' nor '@' is returned whole as the nick.
        IrcMessage server = new IrcMessage(":tmi.twitch.tv 001 gusher :Welcome, GLHF!");
        assertEquals("tmi.twitch.tv", server.getNick());
        assertEquals("001", server.getCommand());
        assertEquals("Welcome, GLHF!", server.getTrailing());

        // With no leading ':' there is no prefix, so the nick is null and the command is the first
        // word.
        IrcMessage ping = new IrcMessage("PING :tmi.twitch.tv");
        assertNull(ping.getNick());
        assertEquals("PING", ping.getCommand());
        assertEquals("tmi.twitch.tv", ping.getTrailing());
    }
}
