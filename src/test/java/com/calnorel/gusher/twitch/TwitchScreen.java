/*
 * Builds the common setup for the Twitch tests: a local Twitch API with one user and two ingests,
 * a bound streaming service and a fresh TwitchStream, plus helpers that act as the user and the
 * sign-in page. Create one per test and call close afterwards; the constructor resets static state
 * before creating the stream, and the API is started last. open, openSignedIn, redirect and pick
 * drive the app's screens directly and idle the main looper so posted work has finished before
 * callers assert.
 */
package com.calnorel.gusher.twitch;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import com.calnorel.gusher.MainActivity;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.TestHost;
import com.calnorel.gusher.twitch.api.BaseApiTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;


import localserver.TwitchApi;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Twitch tests' common run: the local Twitch API with one user, the app's start
 * (MainActivity -> Twitch) and the sign-in web page's part.
 */
class TwitchScreen {

    /**
     * Token the local API maps to its only user; signIn and the tests' setAuthorized calls use it.
     */
    static final String TOKEN = "tok-gusher";
    /**
     * Full scope the tests grant; signIn turns its spaces into '+' for the redirect fragment.
     */
    static final String SCOPE = "user_read channel_read channel_editor chat_login";

    /**
     * Stopping this server makes the app's calls fail as network errors, which the failure tests
     * rely on.
     */
    final TwitchApi api = new TwitchApi();
    final StreamingService service;
    final TwitchStream stream;

    TwitchScreen() throws Exception {
        // TwitchStream and the API tasks' failure count are process-wide: each test starts afresh.
        ReflectionHelpers.setStaticField(TwitchStream.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseApiTask.class, "retryCount", 0);
        // The host runs the app's API calls at once on the calling thread, so their answers
        // arrive in a known order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // After the reset, this creates a new instance bound to the test application.
        stream = TwitchStream.getOrCreate(RuntimeEnvironment.getApplication());
        service = TestHost.bindStreamingService();
        // Registers the single user under TOKEN with the channel data the tests read back.
        api.addUser(TOKEN, "gusher", "live_42_secret", "Speedrun night", "Doom");
        // The true flag marks this ingest as the list's default, which the app then selects.
        api.addIngest("US West: San Francisco, CA", "rtmp://live-sfo.twitch.tv/app/{stream_key}", true);
        api.addIngest("EU: Frankfurt, DE", "rtmp://live-fra.twitch.tv/app/{stream_key}", false);
        api.start();
    }

    void close() {
        api.stop();
        // Releases the service bound in the constructor.
        service.onDestroy();
        // Null restores the default executor for later tests.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Nothing of this test's screens stays registered with the singleton for later tests.
        ReflectionHelpers.setStaticField(TwitchStream.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseApiTask.class, "retryCount", 0);
    }

    /** MainActivity -> the Twitch button -> TwitchActivity. */
    TwitchActivity open() {
        // setup drives MainActivity through its start, so its Twitch button exists to click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.twitchButton).performClick();
        // The click only records the intent; the Twitch activity is built from it here.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TwitchActivity.class, started).setup().get();
    }

    static Fragment shown(TwitchActivity activity) {
        // Idling lets pending fragment transactions commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static WebView webView(TwitchActivity activity) {
        return (WebView) shown(activity).getView().findViewById(R.id.webView);
    }

    /** The web page's part: after sign-in it redirects to the redirect URI; true when caught. */
    static boolean redirect(TwitchActivity activity, String url) {
        WebView web = webView(activity);
        // Calls the web view client as a page navigation would; its return value tells whether the
        // app caught the URL.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * Sends the redirect the sign-in page would produce, with token, scope and token type in the
     * fragment.
     */
    static void signIn(TwitchActivity activity, String token) {
        redirect(activity, "http://localhost/#access_token=" + token + "&scope="
                + SCOPE.replace(' ', '+') + "&token_type=bearer");
    }

    /** Signs in and waits until the channel screen shows the fetched channel. */
    TwitchActivity openSignedIn() {
        TwitchActivity activity = open();
        signIn(activity, TOKEN);
        // More than one ingest name means the fetched list has been merged in, so the channel is
        // ready.
        await(() -> shown(activity) instanceof TwitchChannelFragment && stream.getStreamKey() != null
                && stream.getIngestNames().length > 1);
        return activity;
    }

    /** The options menu's item as the user sees it when opening the menu. */
    static MenuItem menuItem(TwitchActivity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        // Both create and prepare run, so visibility reflects the activity's current state.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId);
    }

    /** The user opens the options menu and picks the item. */
    static void pick(TwitchActivity activity, int itemId) {
        MenuItem item = menuItem(activity, itemId);
        // A hidden item fails the test, matching a user who cannot pick it.
        if (!item.isVisible()) {
            fail("menu item not shown");
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        // Idling lets the work the item posts finish before callers check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
