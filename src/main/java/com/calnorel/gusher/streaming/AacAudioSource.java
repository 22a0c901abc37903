/*
 * Captures microphone PCM (16-bit, mono or stereo) on a dedicated thread and feeds it into the AAC
 * encoder's input buffers, with timestamps derived from a running sample count. createFormat must
 * run first because it stores the config; prepareInput then builds the AudioRecord and mute
 * listener that startCapture's thread uses. While muted, the thread either keeps recording and
 * overwrites each buffer with zeros, or, if it never started recording, paces itself with timed
 * sleeps instead of reading. releaseCapture stops the thread through a volatile flag and a latch.
 * Errors raised on the thread are scheduled on asyncErrorCache, and startCapture rethrows any
 * already pending.
 */
package com.calnorel.gusher.streaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.calnorel.gusher.AppPreferences;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.MuteSettings;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AacAudioSource extends MediaCodecSource implements SharedPreferences.OnSharedPreferenceChangeListener, Runnable {

    private final String logTag = "gsh_AACSource-" + sourceId;

    private final Context context;

    /**
     * Set by createFormat; prepareInput, samplesToMicros and the capture thread read its
     * sampleRate and channelCount.
     */
    private StreamConfig config;
    private Thread thread;
    /**
     * Opened by startAudioRecord whether or not the recorder started, so startCapture stops
     * waiting once the first start attempt has finished either way.
     */
    private CountDownLatch startLatch;
    /**
     * Written by releaseCapture and polled by the capture loop on the other thread, hence
     * volatile.
     */
    private volatile boolean stopRequested;
    /**
     * Created once per instance and opened when the capture loop exits, which is what
     * releaseCapture waits on.
     */
    private CountDownLatch stopLatch = new CountDownLatch(1);
    private AudioRecord audioRecord;

    /**
     * Samples counted since the current anchor lastPtsUs; setting it to 0 makes the next
     * computePts take a new anchor.
     */
    private long sampleCount = 0;
    /**
     * Anchor time in microseconds on the System.nanoTime clock, to which computePts adds sample
     * durations.
     */
    private long lastPtsUs;
    private int overflowCount;
    private int dequeueErrorCount;
    private ByteBuffer silenceBuffer;
    /**
     * Written by the preference listener and read on every loop pass by the capture thread.
     */
    private volatile boolean muted;


    public AacAudioSource(Context context) {
        this.context = context;
    }

    @Override
    protected MediaFormat createFormat(StreamConfig config) {
        this.config = config;

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRate, config.channelCount);
        // 64 kbps per channel, so a mono config gives 64000 and stereo 128000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.channelCount * 64000);

        return format;
    }

    @Override
    protected void prepareInput() {
        int channels = config.channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int bufferSize = AudioRecord.getMinBufferSize(config.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);

        // The recorder gets four times the minimum buffer size reported for this rate and channel
        // layout.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);

        // Mute state is read once here and then kept current by the listener registered next;
        // releaseCapture unregisters it.
        muted = MuteSettings.isMuted(context);
        AppPreferences.getPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void startCapture() {
        thread = new Thread(this);

        startLatch = new CountDownLatch(1);
        Log.i(logTag, "Starting thread");
        thread.start();
        // When muted, the thread does not start the recorder, so startLatch is never opened and
        // the wait would always time out after 3 s; it is skipped.
        if(!muted) {
            awaitStart();
        }
        // Throws the error the thread scheduled if startAudioRecord already failed; errors
        // scheduled later stay pending.
        asyncErrorCache.throwIfError();
    }

    private void awaitStart() {
        try {
            // A timeout throws SourceException; an interrupt only logs and returns, so
            // startCapture goes on.
            if (!startLatch.await(3, TimeUnit.SECONDS)) {
                throw new SourceException("Audio record start timeout");
            }
        } catch (InterruptedException e) {
            Log.w(logTag, "Start interrupted", e);
        }
    }

    @Override
    protected void releaseCapture() {
        stopRequested = true;

        if (dequeueErrorCount != 0 || overflowCount != 0 || ptsErrors != 0) {
            Log.w(logTag, "Stopping. " + dequeueErrorCount + " dequeue errors, " + overflowCount + " overflows, " + ptsErrors + " pts errors");
        } else {
            Log.i(logTag, "Stopping without errors");
        }
        try {
            // The latch opens when the capture loop exits, before the thread stops and releases
            // the AudioRecord, so that release may still be running when this returns. On timeout
            // the throw also skips unregistering the listener.
            if (!stopLatch.await(3, TimeUnit.SECONDS)) {
                throw new SourceException("Audio stopping timeout");
            }
        } catch (InterruptedException e) {
            Log.w(logTag, "Stop wait interrupted", e);
        }

        AppPreferences.getPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    protected boolean isFrameAccepted(MediaCodec.BufferInfo bufferInfo) {
        return true;
    }


    @Override
    public void run() {
        int frameCount = 0;
        boolean recording = false;

        Thread.currentThread().setName("Gusher AudioRecord");
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // If muted at start, the recorder is started only on the first pass after unmuting.
        if(!muted) {
            recording = startAudioRecord();
        }

        // If the initial start failed, the loop is skipped and the thread goes straight to
        // cleanup; startCapture then rethrows the scheduled error.
        if (recording || muted) {
            while (!stopRequested) {
                try {
                    // A failed dequeue loops again, so stopRequested is rechecked at least every
                    // 250 ms.
                    int inputIndex = dequeueInput();
                    if (inputIndex < 0) {
                        continue;
                    }


                    ByteBuffer buffer = encoder.getInputBuffer(inputIndex);
                    if (buffer == null) {
                        asyncErrorCache.scheduleError("Can't retrieve input buffer");
                        break;
                    }
                    ((Buffer) buffer).clear();

                    // Once the recorder is running, muting never stops it; its samples are
                    // replaced with zeros instead.
                    if(!recording && !muted) {
                        Log.v(logTag, "Unmuted");
                        recording = startAudioRecord();
                        if(!recording) {
                            Log.e(logTag, "Error starting after mute");
                            break;
                        }
                    }

                    int bytesRead;
                    if(recording) {
                        // A negative result here is an AudioRecord error code, handled below.
                        bytesRead = audioRecord.read(buffer, buffer.capacity());
                    } else {
                        bytesRead = simulateRead(buffer);
                    }
                    if (bytesRead < 0) {
                        asyncErrorCache.scheduleError("Can't read audio input." + " error: " + bytesRead + " capacity: " + buffer.capacity());
                        break;
                    }
                    // Muted data is replaced by zeros of the same length, whether it came from the
                    // recorder or from simulateRead.
                    if(muted) {
                        copySilence(buffer, bytesRead);
                    }

                    if (frameCount == 0) {
                        Log.i(logTag, "Got first frame: " + bytesRead);
                        frameCount = 1;
                    }


                    // The timestamp comes from the sample count, not from when this read returned.
                    long ptsUs = computePts(bytesRead);
                    encoder.queueInputBuffer(inputIndex, 0, bytesRead, ptsUs, 0);
                } catch (Exception e) {
                    // Exceptions after a stop request end the loop without scheduling an error.
                    if (!stopRequested) {
                        asyncErrorCache.scheduleError("Audio input thread error", e);
                    }
                    break;
                }
            }
        }

        // Opened before stopping and releasing the recorder, so releaseCapture's 3 s wait does not
        // include that cleanup.
        stopLatch.countDown();
        if(recording) {
            stopAudioRecord();
        }
        audioRecord.release();
        audioRecord = null;

        Log.i(logTag, "Released. Thread completed");
    }

    private boolean startAudioRecord() {
        boolean started;
        try {
            Log.i(logTag, "Starting AudioRecord");
            audioRecord.startRecording();
            started = true;
            Log.i(logTag, "AudioRecord started");
        } catch (Exception e) {
            asyncErrorCache.scheduleError("Couldn't start AudioRecord", e);
            started = false;
        }
        // Opened on success and on failure; on failure the error is already scheduled, so
        // startCapture's throwIfError sees it.
        startLatch.countDown();
        return started;
    }

    private void stopAudioRecord() {
        try {
            Log.i(logTag, "Stopping AudioRecord");
            audioRecord.stop();
            Log.i(logTag, "AudioRecord Stopped");
        } catch (Exception e) {
            Log.e(logTag, "Error stopping ", e);

            Analytics.sendExceptionEvent(null, "stopping AudioRecord", e);
        }
    }

    private int dequeueInput() {
        // The timeout is in microseconds.
        int inputIndex = encoder.dequeueInputBuffer(250000); // 250 ms timeout
        if (inputIndex < 0) {
            // Failures count only while not stopping and while bufferCount is nonzero; the first
            // 19 are logged and the 20th logs a suppression notice.
            if (!stopRequested && bufferCount != 0) {
                dequeueErrorCount++;
                if (dequeueErrorCount < 20) {
                    Log.w(logTag, "Can't dequeue input buffer");
                } else if (dequeueErrorCount == 20) {
                    Log.e(logTag, "Suppressing further input buffer errors");
                }
            }
            // A gap in input breaks the link between sample count and wall clock, so the next
            // computePts re-anchors.
            sampleCount = 0;
        }
        return inputIndex;
    }

    // While muted: waits for one buffer's playback time and reports the whole buffer as read
    private int simulateRead(ByteBuffer buffer) {
        int bytesRead = -1;
        try {
            int bufferSamples = buffer.capacity() / 2; // 16-bit mono
            long durationUs;
            if(sampleCount == 0) {
                // With a 2048-byte buffer at 16000 Hz, bufferSamples is 1024 and the first wait is
                // samplesToMicros(2048) = 128000 us.
                durationUs = samplesToMicros(bufferSamples * 2);
            } else {
                long currentPts = System.nanoTime() / 1000;
                long delta = lastPtsUs - currentPts;
                // Later waits run to a target measured from the anchor, lastPtsUs plus the sample
                // duration, so oversleeping on one call shortens the next.
                durationUs = delta + samplesToMicros(sampleCount + bufferSamples * 2);
            }
            int sleepMs = (int) (durationUs / 1000);
            // The sub-millisecond remainder in nanoseconds, 0 to 999000 for a positive duration,
            // which is within Thread.sleep's range.
            int ns = (int) (durationUs % 1000 * 1000);
            // Behind schedule, the buffer is reported at once.
            if (durationUs > 0) {
                Thread.sleep(sleepMs, ns);
            }

            ((Buffer) buffer).limit(buffer.capacity());

            // Contents are left as they are; run overwrites them with copySilence. If interrupted,
            // -1 is returned, which run treats as a read error and stops.
            bytesRead = buffer.capacity();
        } catch (InterruptedException e) {/* ignored */}
        return bytesRead;
    }

    private long computePts(int bytesRead) {
        // Samples in the buffer, at 2 bytes each.
        int frameCount = bytesRead / 2;

        long currentPts = System.nanoTime() / 1000;
        // At 16000 Hz with sampleCount 0, reading 1024 samples at now = 5,000,000 us gives
        // 5,000,000 - samplesToMicros(2048) = 4,872,000, which becomes the anchor and this
        // buffer's pts.
        long inputPtsUs = currentPts - samplesToMicros(this.sampleCount + frameCount * 2);
        if (this.sampleCount == 0) {
            lastPtsUs = inputPtsUs;
        } else if (Math.abs(inputPtsUs - lastPtsUs) > 200000) { // 200 ms drift
            if (!stopRequested) {
                overflowCount++;
                if (overflowCount < 20) {
                    Log.w(logTag, "Pts drift, probably caused by overflow");
                } else if (overflowCount == 20) {
                    Log.e(logTag, "Suppressing further overflow warnings");
                }
            }
            lastPtsUs = inputPtsUs;
            sampleCount = 0;
        }
        // Anchor 1,000,000 us with sampleCount 1600 at 16000 Hz gives pts 1,100,000; timestamps
        // advance by exact sample durations, free of read jitter.
        long ptsUs = lastPtsUs + samplesToMicros(sampleCount);
        this.sampleCount += frameCount;
        return ptsUs;
    }

    private long samplesToMicros(long samples) {
        // Long arithmetic with truncation: 16000 samples at 16000 Hz give 1,000,000. A sampleRate
        // of 0 throws ArithmeticException.
        return samples * 1000 * 1000 / config.sampleRate;
    }

    private void copySilence(ByteBuffer destination, int length) {
        // Direct buffers start zero-filled and this one is never written, so it stays silent; when
        // too small it is reallocated at twice the requested length, so repeated sizes reuse it.
        if(silenceBuffer == null || silenceBuffer.capacity() < length) {
            silenceBuffer = ByteBuffer.allocateDirect(length * 2);
        }
        ((Buffer) silenceBuffer).rewind().limit(length);
        ((Buffer) destination).clear();
        // put consumes silenceBuffer's position, which is why it is rewound and limited to length
        // on each call.
        destination.put(silenceBuffer);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference keys are ignored.
        if(AppPreferences.MUTE_KEY.equals(key)) {
            muted = MuteSettings.isMuted(context);
        }
    }
}
