/*
 * Subclasses supply the format and the frame input. start runs createFormat, configure,
 * prepareInput, codec start and startCapture in that order, because an input surface has to be
 * created before the codec starts. Dequeued frames are filtered by strictly increasing timestamp
 * and by isFrameAccepted before they are copied. Errors from other threads wait in asyncErrorCache
 * until throwIfError, which start, getCodecConfig, dequeueBuffer and release each call.
 */
package com.calnorel.gusher.streaming;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for the encoders: start creates and starts the codec, getCodecConfig reads the
 * config, dequeueBuffer returns copied frames, release tears down.
 */
public abstract class MediaCodecSource implements MediaEncoder {

    /**
     * Shared by all subclasses, so ids run 1, 2, 3 across every source created in the process.
     */
    private static final AtomicInteger sourceCount = new AtomicInteger(0);
    protected final int sourceId;
    protected final AsyncExceptionCache asyncErrorCache;
    private final String tag;
    /**
     * Counts only the buffers dequeueBuffer actually returned; release logs it.
     */
    protected volatile int bufferCount;
    private long lastPts;
    protected MediaCodec encoder;
    /**
     * Set only after encoder.start succeeds, so release stops only a codec that was started.
     */
    private boolean started;
    /**
     * Counts frames dropped for a non-increasing timestamp; only the first 19 are logged as
     * warnings.
     */
    protected volatile int ptsErrors;

    protected abstract MediaFormat createFormat(StreamConfig config);
    protected abstract void startCapture();
    protected abstract void prepareInput();
    protected abstract void releaseCapture();
    protected abstract boolean isFrameAccepted(BufferInfo bufferInfo);

    public MediaCodecSource() {
        asyncErrorCache = new AsyncExceptionCache();
        sourceId = sourceCount.incrementAndGet();
        tag = "gsh_" + "MediaCodecSrc-" + sourceId;
    }

    @Override
    public void start(StreamConfig config) {
        Log.i(tag, "Starting");
        // createFormat may store state the subclass needs later; H264Source, for example, keeps
        // the config for startCapture.
        MediaFormat format = createFormat(config);
        try {
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new SourceException("Error creating encoder", e);
        }
        // Order matters: configure, input, start, then capture.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Log.i(tag, "Selected codec: " + encoder.getName());

        prepareInput();

        Log.i(tag, "Starting codec");
        encoder.start();
        started = true;
        // Long.MIN_VALUE lets the first frame after each start pass the increasing-timestamp
        // check.
        lastPts  = Long.MIN_VALUE;

        Log.i(tag, "Starting input");
        startCapture();
        // Throws any error scheduled while capture was starting, such as a projection stop.
        asyncErrorCache.throwIfError();
        Log.i(tag, "Started");
    }

    @Override
    public byte[] getCodecConfig() {
        int attempt = 0;
        // At most 10 dequeues of 100,000 µs each, so at most about one second is spent in timeouts
        // before SCD not received is thrown.
        while (attempt++ < 10) {
            asyncErrorCache.throwIfError();
            BufferInfo bi = new BufferInfo();
            int index = encoder.dequeueOutputBuffer(bi, 100_000);
            if (index >= 0) {
                if ((bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    ByteBuffer conf = encoder.getOutputBuffer(index);
                    byte[] buf = new byte[conf.remaining()];
                    conf.get(buf);
                    encoder.releaseOutputBuffer(index, false);
                    asyncErrorCache.throwIfError();
                    return buf;
                } else {
                    // Frames before the config are released and dropped; each one still uses up an
                    // attempt.
                    Log.w(tag, "data before config");
                    encoder.releaseOutputBuffer(index, false);
                }
            }
        }
        asyncErrorCache.throwIfError();
        throw new SourceException("SCD not received");
    }

    @Override
    public ByteBuffer dequeueBuffer(BufferInfo bufferInfo, long timeoutUs) {
        ByteBuffer result = null;
        int attempt = 0;
        // Retries up to 3 times while buffers are skipped as config, as non-increasing or as
        // rejected; an empty queue ends the loop at once, and null comes back if nothing was
        // accepted.
        while ((result == null) && (attempt++ < 3)) {
            asyncErrorCache.throwIfError();
            int index = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (index >= 0) {
                boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (eos) {
                    Log.w(tag, "unexpected EOS");
                }
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (config) {
                    Log.w(tag, "unexpected config");
                } else {
                    // Strictly greater: with lastPts at 5000, frames at 5000 or 4000 are both
                    // counted as errors and released.
                    if (bufferInfo.presentationTimeUs > lastPts) {
                        if (isFrameAccepted(bufferInfo)) {
                            // lastPts moves only for accepted frames, so a frame rejected by
                            // isFrameAccepted doesn't raise the bar for the next one.
                            lastPts = bufferInfo.presentationTimeUs;
                            // Copied before the releaseOutputBuffer below, because the codec
                            // reuses an output buffer once it is released.
                            result = copyToDirectBuffer(encoder.getOutputBuffer(index));
                        }
                    } else {
                        ptsErrors++;
                        // Warnings for errors 1 to 19, one suppression notice at 20, then nothing.
                        if (ptsErrors < 20) {
                            Log.w(tag, "non increasing pts");
                        } else if (ptsErrors == 20) {
                            Log.e(tag, "Suppressing further non increasing pts warnings");
                        }
                    }
                }
                encoder.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Ignore
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Ignore
            } else {
                // Other statuses, such as a format change, are logged and the loop tries again.
                Log.w(tag, "Unexpected dequeue status: " + index);
            }
        }
        asyncErrorCache.throwIfError();
        if (result != null) {
            bufferCount++;
        }
        return result;
    }

    private ByteBuffer copyToDirectBuffer(ByteBuffer src) {
        int size = src.remaining();
        ByteBuffer dst = ByteBuffer.allocateDirect(size);
        // Copies from the source's position to its limit; the rewind then sets position 0 so the
        // reader sees the whole frame.
        dst.put(src);
        ((Buffer) dst).rewind();
        return dst;
    }

    @Override
    public void release() {
        Log.i(tag, "Stopping. " + bufferCount + " buffers read");
        // H264Source releases its display and surface here, before the codec is stopped.
        releaseCapture();
        if (encoder != null) {
            if (started) {
                Log.i(tag, "Stopping codec");
                encoder.stop();
            }
            Log.i(tag, "Releasing codec");
            encoder.release();
            encoder = null;
        }
        // May throw after everything was released, if an error was scheduled in the meantime.
        asyncErrorCache.throwIfError();
        Log.i(tag, "Stopped");
    }

}
