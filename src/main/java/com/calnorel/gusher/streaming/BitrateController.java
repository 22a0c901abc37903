/*
 * Adjusts the video encoder's bitrate from two rates: the rate at which encoded data enters the
 * send queue (onBufferFill) and the rate at which it leaves (onMessageSent, kept in a
 * ThroughputWindow). Both callbacks run adjustBitrate, which does nothing until the first message
 * is sent. After that, once per window longer than 500 ms, it lowers, raises or keeps the bitrate,
 * updates a low-bandwidth flag and posts stats to the main thread.
 */
package com.calnorel.gusher.streaming;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class BitrateController implements BufferListener {

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String logTag = "gsh_" + "BitrateController" + "-" + instanceCounter.incrementAndGet();

    private StreamConfig config;
    private ControllableEncoder videoEncoder;
    /**
     * Holds the last 500 sent message sizes.
     */
    private ThroughputWindow sampleWindow = new ThroughputWindow(500);
    private int byteCount;
    private int frameCount;
    private float queueFill;
    private volatile boolean started = false;
    /**
     * Long.MIN_VALUE means no window has started yet.
     */
    private long windowStartMs = Long.MIN_VALUE;

    private Handler handler;
    /**
     * Package-private because StatsDispatchTask reads it on the main thread.
     */
    StatsListener statsListener;
    private int currentBitrate;
    /**
     * Updated only at start and on raises, so raises are at least 4 s apart while cuts can happen
     * every window.
     */
    private long lastAdjustMs = Long.MIN_VALUE;
    private boolean lowBandwidth;
    /**
     * Caps adjustment log lines at 30 per instance.
     */
    private int logCount = 0;

    public BitrateController(StreamConfig config, ControllableEncoder videoEncoder, StatsListener statsListener) {
        this.config = config;
        this.videoEncoder = videoEncoder;
        this.statsListener = statsListener;

        handler = new Handler(Looper.getMainLooper());
        currentBitrate = config.bitrate;
    }

    @Override
    public void onBufferFill(int byteCount, float fill) {
        this.byteCount += byteCount;
        queueFill = fill;
        frameCount++;

        adjustBitrate();
    }

    @Override
    public void onMessageSent(int byteCount) {
        // Counts gathered before the first message is sent are discarded, so the first window measures
        // only streamed data.
        if (!started) {
            started = true;
            windowStartMs = nowMillis();
            lastAdjustMs = windowStartMs;
            this.byteCount = 0;
            this.frameCount = 0;
        }

        sampleWindow.addSample(byteCount);

        adjustBitrate();
    }

    private void adjustBitrate() {
        long currentTimeMs = nowMillis();
        if (windowStartMs == Long.MIN_VALUE || !started) {
            windowStartMs = currentTimeMs;
            lastAdjustMs = currentTimeMs;
            return;
        }

        if (currentTimeMs - windowStartMs > 500) {
            int timeMs = (int) (currentTimeMs - windowStartMs);
            // 300,000 bytes and 36 frames over 600 ms give bps 4,000,000 and fps 60.
            int fps = frameCount * 1000 / timeMs;
            int bps = (int) (byteCount * 8 * 1000L / timeMs);
            int outBps = sampleWindow.computeBitrate(3000);

            int maxBps;
            // A queue more than 20% full means the link is behind, so the target also may not
            // exceed the measured output rate.
            if(queueFill > 0.2f) {
                maxBps = Math.min(outBps, config.bitrate);
            } else {
                maxBps = config.bitrate;
            }
            int newBitrate = currentBitrate;
            // Lowers when input exceeds the target and either the queue is filling, the current
            // bitrate is already above target, or input is over 20% above target.
            if(bps > maxBps && (queueFill > 0.2f || currentBitrate > maxBps || bps > maxBps * 1.2f)) {
                if(bps > currentBitrate * 1.2f) {
                    // When input is more than 20% above the current setting, the step is a plain
                    // 10% cut instead of the ratio below.
                    newBitrate = (int) (newBitrate * 0.9f);
                    if(logCount++ < 30) {
                        Log.i(logTag, String.format("%4d DOWN S  %4d  (in: %4d, out %4d) %3d fps %4.2f", currentBitrate / 1000, newBitrate / 1000, bps / 1000, outBps / 1000, fps, queueFill));
                    }
                } else {
                    // Scales by target over input: currentBitrate 4,000,000, bps 4,400,000 and
                    // maxBps 3,000,000 give 2,727,272.
                    newBitrate = (int) (maxBps * (long) currentBitrate / bps);
                    if(logCount++ < 30) {
                        Log.i(logTag, String.format("%4d DOWN    %4d  (in: %4d, out %4d) %3d fps %4.2f", currentBitrate / 1000, newBitrate / 1000, bps / 1000, outBps / 1000, fps, queueFill));
                    }
                }
            } else if(queueFill < 0.05f  && currentTimeMs - lastAdjustMs > 4000 && fps >= 15 && bps < maxBps && currentBitrate < maxBps) {
                lastAdjustMs = currentTimeMs;
                // Raises by 20%, capped at the target.
                newBitrate = Math.min((int) (currentBitrate * 1.2f), maxBps);
                if(logCount++ < 30) {
                    Log.i(logTag, String.format("%4d UP      %4d  (in: %4d, out %4d) %3d fps %4.2f", currentBitrate / 1000, newBitrate / 1000, bps / 1000, outBps / 1000, fps, queueFill));
                }
            }

            // Clamped to the configured range; the encoder is called only when the value changes.
            newBitrate = Math.max(config.minBitrate, newBitrate);
            newBitrate = Math.min(config.maxBitrate, newBitrate);
            if(newBitrate != currentBitrate) {
                currentBitrate = newBitrate;
                videoEncoder.setBitrate(currentBitrate);
            }

            // Hysteresis: with config.bitrate 5,000,000 the flag sets when both outBps and
            // currentBitrate fall below 2,000,000, and clears when either exceeds 3,000,000.
            if(lowBandwidth && (outBps > 0.6 * config.bitrate || currentBitrate > 0.6 * config.bitrate)) {
                lowBandwidth = false;
            } else if(!lowBandwidth && outBps < 0.4 * config.bitrate && currentBitrate < 0.4 * config.bitrate) {
                lowBandwidth = true;
            }

            windowStartMs = currentTimeMs;
            byteCount = 0;
            frameCount = 0;

            // outBps is passed in Mbps.
            notifyStats(new StreamStats(outBps / 1e6f, Math.round(fps)));
        }
    }

    private void notifyStats(StreamStats stats) {
        if (statsListener != null) {
            handler.post(new StatsDispatchTask(this, stats));
        }
    }

    public boolean isLowBandwidth() {
        return lowBandwidth;
    }

    static long nowMillis() {
        // Monotonic milliseconds, shared with ThroughputWindow so their timestamps compare.
        return System.nanoTime() / 1000000L;
    }
}
