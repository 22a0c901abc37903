/*
 * Tests MediaCodecSource against a ShadowMediaCodec encoder that copies each input buffer to its
 * output, so queue decides the bytes, presentation times and flags the source dequeues. The Source
 * subclass stubs capture and rejects any frame of size 3 through isFrameAccepted. The test queues
 * input through the source's encoder field and reads its ptsErrors and bufferCount counters. The
 * checks cover taking the codec config from the first config buffer, dropping data before it, and
 * keeping frames only when their pts rises above the last accepted one.
 */
package com.calnorel.gusher.streaming;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** A pass-through codec lets the test choose what the encoder puts out. */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecSourceTest {

    /**
     * The MIME the copying encoder is registered under, and the one Source builds its format with.
     */
    private static final String MIME = "audio/x-test";
    private Source source;

    @After
    public void release() {
        // Every test calls start, so source is always set when this runs.
        source.release();
    }

    @Test
    public void configIsTheFirstConfigBufferAndFramesNeedRisingPts() {
        start();
        // Queued before any config buffer, at pts 5.
        queue(new byte[] {9}, 5, 0); // data before the config is dropped
        queue(new byte[] {1, 2}, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // The first config buffer's bytes become the config, not the data queued earlier.
        assertArrayEquals(new byte[] {1, 2}, source.getCodecConfig());

        queue(new byte[] {7, 7}, 10, 0);
        queue(new byte[] {7, 7}, 10, 0); // not later: dropped
        queue(new byte[] {7, 7}, 5, 0); // earlier: dropped
        queue(new byte[] {1, 2}, 12, MediaCodec.BUFFER_FLAG_CODEC_CONFIG); // config mid-stream: dropped
        queue(new byte[] {7, 7, 7}, 20, 0); // refused by the source: does not move the last pts
        // Accepted: 15 is above 10, the last accepted pts, because the refused 20 never became it.
        queue(new byte[] {7, 7}, 15, 0);
        queue(new byte[] {7, 7}, 30, 0);
        List<Long> pts = new ArrayList<>();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Ten dequeues with a 10 ms timeout each outnumber the queued buffers, so a null return
        // just means nothing was left.
        for (int i = 0; i < 10; i++) {
            ByteBuffer frame = source.dequeueBuffer(info, 10_000);
            if (frame != null) {
                assertEquals(2, frame.remaining());
                pts.add(info.presentationTimeUs);
            }
        }
        assertEquals(List.of(10L, 15L, 30L), pts);
        // The repeated 10 and the earlier 5.
        assertEquals(2, source.ptsErrors);
        // Equal to the three frames returned.
        assertEquals(3, source.bufferCount);
    }

    @Test
    public void missingConfigFailsTheStart() {
        start();
        queue(new byte[] {9}, 5, 0);
        // Only data and no config buffer was queued, so asking for the config throws.
        assertThrows(SourceException.class, () -> source.getCodecConfig());
    }

    private void start() {
        ShadowMediaCodec.addEncoder(MIME, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        source = new Source();
        source.start(new StreamConfig());
    }

    private void queue(byte[] data, long pts, int flags) {
        // Writes straight into the source's encoder input; the copying shadow hands the same bytes
        // out with the given pts and flags.
        int index = source.encoder.dequeueInputBuffer(0);
        source.encoder.getInputBuffer(index).put(data);
        source.encoder.queueInputBuffer(index, 0, data.length, pts, flags);
    }

    static class Source extends MediaCodecSource {
        @Override protected MediaFormat createFormat(StreamConfig config) { return MediaFormat.createAudioFormat(MIME, 8000, 1); }
        @Override protected void startCapture() { }
        @Override protected void prepareInput() { }
        @Override protected void releaseCapture() { }
        /**
         * Size 3 is the only size refused, which the test uses for its {7, 7, 7} frame.
         */
        @Override protected boolean isFrameAccepted(MediaCodec.BufferInfo info) { return info.size != 3; }
    }
}
