/*
 * Robolectric tests of the Hitbox account screens against a local HitboxApi server: sign-in,
 * fetching the channel, sharing, logging out, JSON null fields, and failed requests. Each test
 * resets the HitboxSession singleton by reflection, binds the streaming service, and starts a new
 * server. Requests finish off the main thread, so the tests wait with TestHost.await, reading
 * views and session fields. tearDown drains the AsyncTask serial queue before stopping the server,
 * so that no queued request runs against a stopped server.
 */
package com.calnorel.gusher.hitbox;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calnorel.gusher.MainActivity;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.HitboxApi;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hitbox account jobs from the app's start (MainActivity -> Hitbox) against the local Hitbox API
 * (localserver.HitboxApi on api.hitbox.tv).
 */
@RunWith(RobolectricTestRunner.class)
public class HitboxAccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HitboxApi api;
    private StreamingService service;
    private HitboxSession session;

    @Before
    public void setUp() throws Exception {
        // The session is a process-wide singleton; each test gets its own preferences.
        ReflectionHelpers.setStaticField(HitboxSession.class, "instance", null);
        // After the reset, getInstance builds a new session for this test.
        session = HitboxSession.getInstance(app);
        service = TestHost.bindStreamingService();
        api = new HitboxApi().start();
    }

    @After
    public void tearDown() throws Exception {
        // Requests still queued (log out fetches again) finish before the server goes.
        CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this countDown runs only after every request
        // queued before it. The wait is capped at 10 s, and the main looper then applies their
        // results.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        queued.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        api.stop();
        service.onDestroy();
    }

    @Test
    public void channelIsFetchedAfterSignInAndOnStartAndShared() {
        // The password mixes @, +, &, = and a space to check the form encoding.
        HitboxApi.User signedIn = api.addUser("ann", "p@ss+w&rd=1 x", "key-ann", "Friday run", "Doom");
        HitboxActivity first = openHitbox();
        signIn(first, "ann", "p@ss+w&rd=1 x");
        // The game field showing "Doom" means the fetch after sign-in has finished.
        await(() -> "Doom".equals(text(first, R.id.gameInput)));
        // The form is encoded whole, signs and spaces in the password included.
        Map<String, String> sent = new LinkedHashMap<>();
        sent.put("login", "ann");
        sent.put("pass", "p@ss+w&rd=1 x");
        // The form carries app=desktop besides the typed fields.
        sent.put("app", "desktop");
        assertEquals(sent, api.lastAuthForm);
        assertEquals(signedIn.token, session.getAuthToken());
        assertEquals("Friday run", text(first, R.id.channelStatusInput));
        assertEquals("ann", text(first, R.id.channelNameText));
        assertEquals("key-ann", session.getStreamKey());

        // A later start while signed in fetches the key and the live media again.
        HitboxApi.User ann = api.addUser("ann", "pw", "key-2", "Saturday run", "Quake");
        // The user is re-added with new data and the session's current token, so a new start can
        // fetch without signing in again.
        ann.token = session.getAuthToken();
        HitboxActivity hitbox = openHitbox();
        await(() -> "Quake".equals(text(hitbox, R.id.gameInput)));
        assertEquals("Saturday run", text(hitbox, R.id.channelStatusInput));
        assertEquals("key-2", session.getStreamKey());

        shadowOf(hitbox).clickMenuItem(R.id.shareMenuItem);
        // Share starts a chooser that wraps an ACTION_SEND whose text is the channel URL built
        // from the user name.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.hitbox.tv/ann", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logOutFromMenuReturnsToSignInForm() {
        api.addUser("ann", "pw", "key-ann", "Friday run", "Doom");
        HitboxActivity hitbox = openHitbox();
        signIn(hitbox, "ann", "pw");
        await(() -> channelShown(hitbox));

        shadowOf(hitbox).clickMenuItem(R.id.logOutMenuItem);
        // The main looper runs so the fragment swap back to the sign-in form takes place.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.isLoggedIn());
        assertTrue(current(hitbox) instanceof HitboxAuthFragment);
    }

    @Test
    public void nullValuesOfKeyStatusAndGame() {
        // JSON null status and game show as empty fields.
        api.addUser("ann", "pw", "key-ann", null, null);
        HitboxActivity hitbox = openHitbox();
        signIn(hitbox, "ann", "pw");
        // The empty game and the channel fragment both have to appear before the fields are
        // checked.
        await(() -> "".equals(session.getGame()) && channelShown(hitbox));
        assertEquals("", session.getChannelStatus());
        assertEquals("", text(hitbox, R.id.channelStatusInput));
        assertEquals("", text(hitbox, R.id.gameInput));

        // A null stream key ends the session and says why.
        shadowOf(hitbox).clickMenuItem(R.id.logOutMenuItem);
        api.addUser("bob", "pw", null, "Live", "Doom");
        signIn(hitbox, "bob", "pw");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.hitbox_null_key_title), shadowOf(dialog).getTitle().toString());
        // The null key shows the dialog, ends the session, and returns to the form.
        assertFalse(session.isLoggedIn());
        assertTrue(current(hitbox) instanceof HitboxAuthFragment);
    }

    @Test
    public void requestOutcomes() throws Exception {
        // IOException: the server is down.
        api.stop();
        HitboxActivity hitbox = openHitbox();
        signIn(hitbox, "ann", "pw");
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.hitbox_network_problem), ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());

        // 400: bad credentials (empty fields are sent as they are).
        api = new HitboxApi().start();
        api.addUser("ann", "pw", "key-ann", "Friday run", "Doom");
        signIn(hitbox, "", "");
        // Empty fields are rejected, which shows the incorrect-auth toast as the second toast.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.hitbox_incorrect_auth_data), ShadowToast.getTextOfLatestToast());
        assertEquals("", api.lastAuthForm.get("login"));
        assertEquals("", api.lastAuthForm.get("pass"));
        assertFalse(session.isLoggedIn());

        // Other codes are only logged: a token the server no longer knows keeps the old key.
        session.setUserName("ann");
        session.setStreamKey("old");
        session.setAuthToken("stale");
        // The game arrives from the server while the key stays "old" and no third toast appears,
        // so the rejected stale token changed nothing and showed nothing.
        await(() -> "Doom".equals(session.getGame()));
        assertEquals("old", session.getStreamKey());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private HitboxActivity openHitbox() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each call builds a new MainActivity and follows its Hitbox button, so every open takes
        // the path a user would.
        main.findViewById(R.id.hitboxButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HitboxActivity.class, started).setup().get();
    }

    static void signIn(HitboxActivity hitbox, String user, String password) {
        // The main looper runs first so the sign-in fragment's views exist before they are filled
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) hitbox.findViewById(R.id.hitbox_username)).setText(user);
        ((EditText) hitbox.findViewById(R.id.hitbox_password)).setText(password);
        hitbox.findViewById(R.id.hitbox_sign_in).performClick();
    }

    private static boolean channelShown(HitboxActivity hitbox) {
        // The fragment alone is not enough: its gameInput view must also be inflated.
        return current(hitbox) instanceof HitboxChannelFragment && hitbox.findViewById(R.id.gameInput) != null;
    }

    private static Object current(HitboxActivity hitbox) {
        return hitbox.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String text(HitboxActivity hitbox, int id) {
        TextView view = hitbox.findViewById(id);
        // Null is returned for an absent view so that await predicates can poll before the channel
        // screen exists.
        return view == null ? null : view.getText().toString();
    }
}
