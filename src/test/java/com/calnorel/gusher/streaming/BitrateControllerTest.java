/*
 * Checks the rate arithmetic of ThroughputWindow and how BitrateController turns input and output
 * throughput into encoder bitrates, with time moved by ShadowSystemClock instead of waited for.
 * The controller gets a recording Encoder, which collects each setBitrate call into bitrates, and
 * a StatsRecorder, which collects each stats update. run feeds it one buffer fill and one sent
 * message every 20 ms. The second test first congests the link and then lets it recover, checking
 * the bitrate sequence, the low-bandwidth flag and the formatted stats.
 */
package com.calnorel.gusher.streaming;

import android.media.MediaCodec;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The streaming package runs on Robolectric's clock here, so time is advanced, not waited for. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calnorel.gusher.streaming")
public class BitrateControllerTest {

    /**
     * Both lists are filled by the inner recorder classes, which is why those are inner and not
     * static; bitrates is cleared between the two phases.
     */
    private final List<Integer> bitrates = new ArrayList<>();
    private final List<StreamStats> stats = new ArrayList<>();

    @Test
    public void throughputWindowMeasuresBitsOverTheWindow() {
        // Capacity 3: a fourth sample replaces the oldest one.
        ThroughputWindow window = new ThroughputWindow(3);
        window.addSample(1000);
        // With a single sample there is no interval to divide by, so the rate is 0.
        assertEquals("one sample", 0, window.computeBitrate(3000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        window.addSample(3000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        window.addSample(1000);
        // The first sample only marks the start: (24000 + 8000) bits in 2000 ms.
        assertEquals(16000, window.computeBitrate(3000));
        // A 500 ms window starts at the newest sample before it: 8000 bits in 1000 ms.
        assertEquals(8000, window.computeBitrate(500));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        window.addSample(2000); // overwrites the oldest sample: (8000 + 16000) bits in 2000 ms
        // A 5000 ms window reaches back past all three stored samples, so the oldest stored one,
        // now at 1000 ms, only marks the start.
        assertEquals(12000, window.computeBitrate(5000));
    }

    @Test
    public void bitrateFollowsThroughputAndFlagsLowBandwidth() {
        StreamConfig config = new StreamConfig();
        config.bitrate = 1_000_000;
        config.minBitrate = 250_000;
        config.maxBitrate = 15_000_000;
        BitrateController controller = new BitrateController(config, new Encoder(), new StatsRecorder());
        // Sent before the clock moves, so an output sample with no bytes exists at time 0.
        controller.onMessageSent(0);

        // Congested: 1 Mbit/s goes in, 300 kbit/s comes out, the queue half full.
        run(controller, 1600, 2500, 0.5f, 750);
        // proportional to the output, then 10 % steps while the input stays far above, down to the minimum
        assertEquals(List.of(300_000, 270_000, 250_000), bitrates);
        // Input is 2500 × 8 × 50 = 1,000,000 bit/s and output 750 × 8 × 50 = 300,000 bit/s. The
        // first cut sets 300,000, then 300,000 × 0.9 = 270,000, then 243,000 is raised to the
        // 250,000 minimum.
        assertTrue(controller.isLowBandwidth());
        // Stats reach the listener through the main looper, so it is idled before the first
        // recorded stats are read.
        shadowOf(Looper.getMainLooper()).idle();
        // 50 fps is one frame per 20 ms step, and 0.30 Mbps is the 300,000 bit/s output.
        assertEquals("50 fps, 0.30 Mbps", stats.get(0).format(RuntimeEnvironment.getApplication().getResources()));

        // Recovered: the queue drained, output at 1 Mbit/s: one step up by 20 % after 4 s.
        bitrates.clear();
        // Now 625 × 8 × 50 = 250,000 bit/s goes in and 2500 × 8 × 50 = 1,000,000 bit/s comes out
        // for 3000 ms; 250,000 raised by 20 % gives the single 300,000.
        run(controller, 3000, 625, 0f, 2500);
        assertEquals(List.of(300_000), bitrates);
        assertFalse(controller.isLowBandwidth());
    }

    /** One video frame in and one message out every 20 ms, for the given time. */
    private static void run(BitrateController controller, int ms, int inBytes, float fill, int outBytes) {
        // ms / 20 steps, each advancing the clock before reporting, so no two samples share a
        // time; 1600 ms gives 80 steps.
        for (int t = 0; t < ms; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            controller.onBufferFill(inBytes, fill);
            controller.onMessageSent(outBytes);
        }
    }

    /**
     * Only setBitrate matters to the controller here; the other encoder methods return null or do
     * nothing.
     */
    class Encoder implements ControllableEncoder {
        @Override public void setBitrate(int bitrate) { bitrates.add(bitrate); }
        @Override public ByteBuffer dequeueBuffer(MediaCodec.BufferInfo info, long timeout) { return null; }
        @Override public byte[] getCodecConfig() { return null; }
        @Override public void start(StreamConfig config) { }
        @Override public void release() { }
    }

    class StatsRecorder implements StatsListener {
        @Override public void onStatsUpdated(StreamStats s) { stats.add(s); }
    }
}
