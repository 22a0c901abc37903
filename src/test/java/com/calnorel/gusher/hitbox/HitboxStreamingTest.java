/*
 * Drives the Hitbox channel screen end to end. MainActivity's Hitbox button opens HitboxActivity,
 * the test signs in against a local HitboxApi, presses Start, grants capture consent and waits for
 * the streamer to report STREAMING. The local RtmpServer's log must then show a connect to
 * application push and a publish named after the user with the key as argument, and its recording
 * must gain a key frame. Stop must bring the streamer back to READY and close the RTMP stream,
 * after which the recording must hold both AVC and AAC configuration tags.
 */
package com.calnorel.gusher.hitbox;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.calnorel.gusher.HostDevices;
import com.calnorel.gusher.MainActivity;
import com.calnorel.gusher.R;
import com.calnorel.gusher.RtmpServer;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.TestHost;
import com.calnorel.gusher.streaming.StreamState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import localserver.HitboxApi;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start / Stop on the Hitbox channel screen streams to rtmp://live.hitbox.tv/push/<name>?key=<key>
 * (the local nginx, application "push").
 */
@RunWith(RobolectricTestRunner.class)
public class HitboxStreamingTest {

    private HitboxApi api;
    private RtmpServer nginx;
    private StreamingService service;

    @Before
    public void setUp() throws Exception {
        // HitboxSession keeps a static instance; clearing it by reflection makes each test start
        // without a session left by an earlier test in the same run.
        ReflectionHelpers.setStaticField(HitboxSession.class, "instance", null);
        HostDevices.install();
        api = new HitboxApi().start();
        nginx = RtmpServer.start();
        // The service is bound before any activity is built; tearDown destroys it before closing
        // the servers, reversing this order.
        service = TestHost.bindStreamingService();
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        nginx.close();
        api.stop();
    }

    @Test
    public void startAndStopStreamToHitboxIngest() throws Exception {
        // The local API now knows user ann with password pw and stream key key-ann, and the
        // publish check below expects exactly that name and key.
        api.addUser("ann", "pw", "key-ann", "Friday run", "Doom");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.hitboxButton).performClick();
        // Robolectric only records the intent the click started, so it is handed on to build the
        // Hitbox screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        HitboxActivity hitbox = Robolectric.buildActivity(HitboxActivity.class, started).setup().get();
        HitboxAccountTest.signIn(hitbox, "ann", "pw");
        // Sign-in finishes asynchronously, so the test polls until the Start/Stop button exists
        // and is enabled before pressing it.
        await(() -> hitbox.findViewById(R.id.startStopButton) != null
                && hitbox.findViewById(R.id.startStopButton).isEnabled());

        Button button = hitbox.findViewById(R.id.startStopButton);
        button.performClick();
        // Idling first lets the click's main-thread work run before the consent is answered.
        shadowOf(Looper.getMainLooper()).idle();
        HostDevices.answerConsent(true);
        await(() -> service.getStreamer().getState() == StreamState.STREAMING);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stop_broadcasting_button),
                button.getText().toString());
        // The connect comes before the publish. Each wait allows up to 10 seconds, and the second
        // passes the whole log as its failure message.
        assertTrue(nginx.awaitLog("connect: app='push'", 10000));
        assertTrue(nginx.log(), nginx.awaitLog("publish: name='ann' args='key=key-ann'", 10000));
        File flv = new File(nginx.dir, "ann.flv");
        // The recording can exist before any key frame is in it, and reading it mid-write may
        // throw, so an IOException counts as not yet and the poll tries again.
        await(() -> {
            try {
                return flv.exists() && RtmpServer.readFlv(flv).stream().anyMatch(RtmpServer.Tag::isKeyFrame);
            } catch (java.io.IOException e) {
                return false;
            }
        });

        // The same button now stops the broadcast.
        button.performClick();
        await(() -> service.getStreamer().getState() == StreamState.READY);
        assertTrue(nginx.awaitLog("deleteStream", 10000));
        // The file is read again only after deleteStream appears in the log, so it covers the
        // whole session.
        List<RtmpServer.Tag> tags = RtmpServer.readFlv(flv);
        assertTrue(tags.stream().anyMatch(RtmpServer.Tag::isAvcConfig));
        assertTrue(tags.stream().anyMatch(RtmpServer.Tag::isAacConfig));
    }
}
