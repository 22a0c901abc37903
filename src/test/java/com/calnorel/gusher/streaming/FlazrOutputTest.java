/*
 * Exercises FlazrOutput's frame queue with no connection. writeFrame and write enqueue pictures
 * and audio, turning presentation times in microseconds into millisecond timestamps relative to
 * the earliest seen. A BufferListener hears the queue fill after each picture. The second test
 * fills the queue to its limit and checks that the next write drops everything up to the next key
 * frame, or the whole queue when there is none. The private frameQueue is read by reflection to
 * compare queued timestamps.
 */
package com.calnorel.gusher.streaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlazrOutputTest {

    /**
     * Fill fractions from the listener that output() installs; both tests add to it, but only the
     * first asserts on it.
     */
    private final List<Float> fills = new ArrayList<>();

    @Test
    public void timestampsAreMillisecondsFromTheEarliestPts() throws Exception {
        FlazrOutput output = output();
        ByteBuffer picture = picture(100);
        // A key frame at 5,000,000 us, which becomes the base and timestamp 0.
        output.writeFrame(picture, 5_000_000, true);
        assertEquals("start code became the NAL length", 100, picture.getInt(0));
        output.write(audio(), 5_020_000);
        output.writeFrame(picture(100), 5_033_000, false);
        output.write(audio(), 4_990_000); // earlier than the base: the base moves
        output.writeFrame(picture(100), 5_100_000, false);
        // Each is (pts − base) / 1000, so 20,000 us gives 20 and 33,000 gives 33. The audio at
        // 4,990,000 becomes the new base with 0, and the last picture gets 110,000 / 1000 = 110,
        // while entries already queued keep their values.
        assertEquals(List.of(0, 20, 33, 0, 110), timestamps(output));
        // Queue length over 400 after the first, third and fifth writes, the pictures; audio
        // writes report nothing.
        assertEquals("queue fill after each picture", List.of(1 / 400f, 3 / 400f, 5 / 400f), fills);
    }

    @Test
    public void fullQueueDropsUpToTheNextKeyFrame() throws Exception {
        FlazrOutput output = output();
        // 400 writes alternate picture and audio in 10 ms steps, with key frames at i = 0 and i =
        // 200, that is at 0 and 2000 ms.
        for (int i = 0; i < 400; i++) {
            if (i % 2 == 1) {
                output.write(audio(), i * 10_000L);
            } else {
                output.writeFrame(picture(10), i * 10_000L, i % 200 == 0);
            }
        }
        // Not connected: a queued frame still reports false, but after a trim the retry's result.
        assertTrue(output.writeFrame(picture(10), 4_000_000, false));
        List<Integer> queued = timestamps(output);
        // The 200 entries from i = 200 to 399, plus the new picture, give 201.
        assertEquals(201, queued.size());
        assertEquals(2000, (int) queued.get(0));
        // After the drop, the head of the queue is the key frame it stopped at.
        assertTrue(((VideoDataPacket) queue(output).peekFirst()).isKeyFrame());

        // No later key frame: the whole queue goes.
        FlazrOutput audioOnly = output();
        for (int i = 0; i < 400; i++) {
            // Each write is queued yet returns false, as there is no connection.
            assertFalse(audioOnly.write(audio(), i * 10_000L));
        }
        assertTrue(audioOnly.write(audio(), 4_000_000));
        // The whole queue was dropped, leaving only the retried write at 4,000,000 us.
        assertEquals(List.of(4000), timestamps(audioOnly));
    }

    private FlazrOutput output() {
        FlazrOutput output = new FlazrOutput();
        output.setListener(new BufferListener() {
            @Override public void onBufferFill(int size, float fill) { fills.add(fill); }
            @Override public void onMessageSent(int size) { }
        });
        return output;
    }

    /**
     * A four-byte start code of value 1, then size payload bytes with the first one set, so after
     * conversion the length field reads size.
     */
    private static ByteBuffer picture(int size) {
        ByteBuffer b = ByteBuffer.allocate(4 + size);
        b.putInt(0, 1);
        b.put(4, (byte) 0x41);
        return b;
    }

    private static ByteBuffer audio() {
        return ByteBuffer.wrap(new byte[] {0x21, 0, 0, 0});
    }

    /**
     * frameQueue is private, so it is read by reflection; the element type is used as it stands.
     */
    @SuppressWarnings("unchecked")
    private static BlockingDeque<com.a.c.l> queue(FlazrOutput output) throws Exception {
        Field f = FlazrOutput.class.getDeclaredField("frameQueue");
        f.setAccessible(true);
        return (BlockingDeque<com.a.c.l>) f.get(output);
    }

    /**
     * One integer per queued element, in queue order, compared above with millisecond timestamps.
     */
    private static List<Integer> timestamps(FlazrOutput output) throws Exception {
        List<Integer> list = new ArrayList<>();
        for (com.a.c.l frame : queue(output)) {
            list.add(frame.c().i());
        }
        return list;
    }
}
