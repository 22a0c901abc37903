/*
 * Helpers shared by the Robolectric tests. bindStreamingService creates the service and registers
 * its binder with the shadow application, so a later bindService from any screen gets that
 * service; tests call it before building screens. await polls a condition, running the main looper
 * between checks, until it holds or 15 s pass.
 */
package com.calnorel.gusher;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: binding a screen to StreamingService hands it the service's
 * own binder, as Android would; and waiting for what the app does on its own threads.
 */
public class TestHost {

    public static StreamingService bindStreamingService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created, not started. Tests deliver commands themselves through
        // onStartCommand.
        StreamingService service = Robolectric.buildService(StreamingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamingService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper (without moving its clock) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; ; ) {
            // idle runs the tasks due now without moving the looper's clock, so callbacks posted
            // from app threads are delivered. Wall time bounds the wait at 15 s, with checks every
            // 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so callers need no throws clause.
                throw new AssertionError(e);
            }
        }
    }

    public static void await(BooleanSupplier condition) {
        await("the condition", condition);
    }
}
