/*
 * Captures microphone PCM with AudioRecord on a dedicated thread and feeds it into the AAC encoder
 * managed by MediaCodecSource. The base class is expected to call getEncoderFormat first, because
 * it stores the params that prepareInput uses to build the AudioRecord; then startInput, which
 * spawns run(), and finally stopInput, which sets the stop flag and waits for the loop to end.
 * Timestamps come from counting frames, and the clock is used only to anchor and check them. While
 * muted, zeroed buffers are queued, and when recording has not started, sleeps pace them like real
 * capture. Errors from the thread go into asyncErrorCache for the caller thread to rethrow.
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

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.Mute;
import com.calnorel.gusher.Settings;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AACMediaCodecSource extends MediaCodecSource
        implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {
    private final String TAG = "gsh_AACSource" + "-" + instanceNo;
    /**
     * Counted down by startAudioRecord on success and on failure, so startInput's wait ends either
     * way.
     */
    private CountDownLatch audioRecordStarted;
    private Thread audioRecordThread;
    /**
     * Volatile because stopInput writes it on the caller thread while run() polls it on the audio
     * thread.
     */
    private volatile boolean stopRequested;
    private AudioRecord audioRecord;
    /**
     * Counted down once the capture loop exits, before AudioRecord is stopped and released.
     */
    private CountDownLatch inputLoopCompleted = new CountDownLatch(1);
    /**
     * Zero-filled source reused to overwrite muted reads; reallocated only when a read is longer
     * than its capacity.
     */
    private ByteBuffer silenceBuffer;
    /**
     * Volatile because the preference listener updates it while the audio thread reads it.
     */
    private volatile boolean mute;
    private BroadcastParams params;
    private final Context context;
    /**
     * Presentation time of the first frame in the current run of consecutive frames.
     */
    private long startTimeUs;
    /**
     * Frames queued since startTimeUs; reset to 0 after a dequeue failure or drift, which
     * re-anchors the timing on the clock.
     */
    private long consecutiveFramesRead = 0;
    private int statsDequeueErrors;
    private int statsOverflows;

    public AACMediaCodecSource(Context ctx) {
        context = ctx;
    }

    @Override
    protected MediaFormat getEncoderFormat(BroadcastParams params) {
        this.params = params;
        int frequency = params.audioSamplingRate;
        int channelCount = params.audioChannels;
        MediaFormat aacFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, frequency, channelCount);
        // 64 kbps per channel, e.g. stereo gives 128000.
        aacFormat.setInteger(MediaFormat.KEY_BIT_RATE, channelCount * 64 * 1000);
        return aacFormat;
    }

    @Override
    protected void prepareInput() {
        // Any channel count other than 1 is captured as stereo.
        int channelConfig = params.audioChannels == 1
                ? AudioFormat.CHANNEL_IN_MONO
                : AudioFormat.CHANNEL_IN_STEREO;
        int minBufferSize = AudioRecord.getMinBufferSize(params.audioSamplingRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                params.audioSamplingRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 4);
        // Reads the current mute state first; the listener keeps it current afterwards.
        mute = Mute.getMute(context);
        SharedPreferences preferences = Settings.getPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void startInput() {
        audioRecordStarted = new CountDownLatch(1);
        audioRecordThread = new Thread(this);
        Log.i(TAG, "Starting thread");
        audioRecordThread.start();
        // When muted, the thread does not start AudioRecord and never counts the latch down, so
        // waiting here would always time out.
        if (!mute) {
            waitForAudioRecordStart();
        }
        // Rethrows an error the thread has already reported, such as a failed startRecording.
        asyncErrorCache.checkError();
    }

    private void waitForAudioRecordStart() {
        try {
            if (!audioRecordStarted.await(3, TimeUnit.SECONDS)) {
                throw new StreamingException("Audio record start timeout");
            }
        } catch (InterruptedException intEx) {
            Log.w(TAG, "Start interrupted", intEx);
        }
    }

    @Override
    protected boolean validateBuffer(MediaCodec.BufferInfo bufferInfo) {
        // Every encoder output buffer is accepted.
        return true;
    }

    @Override
    protected void stopInput() {
        stopRequested = true;
        // statsNonIncreasingPts is counted by the base class.
        if (statsDequeueErrors == 0 && statsOverflows == 0 && statsNonIncreasingPts == 0) {
            Log.i(TAG, "Stopping without errors");
        } else {
            Log.w(TAG, "Stopping. "
                    + statsDequeueErrors + " dequeue errors, "
                    + statsOverflows + " overflows, "
                    + statsNonIncreasingPts + " pts errors");
        }
        try {
            // An interrupted wait is only logged; a timeout throws before the listener below is
            // unregistered.
            if (!inputLoopCompleted.await(3, TimeUnit.SECONDS)) {
                throw new StreamingException("Audio stopping timeout");
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Stop wait interrupted", e);
        }
        SharedPreferences preferences = Settings.getPreferences(context);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Gusher AudioRecord");
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        boolean started = false;
        boolean firstFrameQueued = false;
        // When muted at start, the loop runs on simulated reads without starting AudioRecord.
        if (!mute) {
            started = startAudioRecord();
        }
        if (started || mute) {
            try {
                while (!stopRequested) {
                    int input = dequeueInputBuffer();
                    // A dequeue timeout just loops again, so the stop flag is rechecked at least
                    // every 250 ms.
                    if (input < 0) continue;
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    if (buffer != null) {
                        buffer.clear();
                    } else {
                        asyncErrorCache.setError("Can't retrieve input buffer");
                        break;
                    }
                    // Mute was turned off after a muted start, so recording starts once here;
                    // muting later keeps it running and zeroes its data instead.
                    if (!started && !mute) {
                        Log.v(TAG, "Unmuted");
                        started = startAudioRecord();
                        if (!started) {
                            Log.e(TAG, "Error starting after mute");
                            break;
                        }
                    }
                    // Returns the bytes read, or a negative error code.
                    int length = started
                            ? audioRecord.read(buffer, buffer.capacity())
                            : simulateRead(buffer);
                    if (length < 0) {
                        asyncErrorCache.setError("Can't read audio input. error: " + length + " capacity: " + buffer.capacity());
                        break;
                    }
                    // Real audio is still read while muted and then overwritten, so AudioRecord
                    // keeps being drained.
                    if (mute) {
                        eraseReadData(buffer, length);
                    }
                    if (!firstFrameQueued) {
                        Log.i(TAG, "Got first frame: " + length);
                        firstFrameQueued = true;
                    }
                    long ptsUs = getPresentationTimeUs(length);
                    codec.queueInputBuffer(input, 0, length, ptsUs, 0);
                }
            } catch (Exception e) {
                // Exceptions raised while stopping are not reported.
                if (!stopRequested) {
                    asyncErrorCache.setError("Audio input thread error", e);
                }
            }
        }
        // Counted down before stopping and releasing AudioRecord, so stopInput does not wait on
        // those steps.
        inputLoopCompleted.countDown();
        if (started) {
            stopAudioRecord();
        }
        audioRecord.release();
        audioRecord = null;
        Log.i(TAG, "Released. Thread completed");
    }

    private boolean startAudioRecord() {
        boolean started = false;
        try {
            Log.i(TAG, "Starting AudioRecord");
            audioRecord.startRecording();
            started = true;
            Log.i(TAG, "AudioRecord started");
        } catch (Exception e) {
            asyncErrorCache.setError("Couldn't start AudioRecord", e);
        }
        audioRecordStarted.countDown();
        return started;
    }

    private void stopAudioRecord() {
        try {
            Log.i(TAG, "Stopping AudioRecord");
            audioRecord.stop();
            Log.i(TAG, "AudioRecord Stopped");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping ", e);
            Analytics.logErrorEvent(null, "stopping AudioRecord", e);
        }
    }

    private int dequeueInputBuffer() {
        int input = codec.dequeueInputBuffer(250 * 1000);
        if (input < 0) {
            // Failures count only after the encoder has returned output and while not stopping;
            // the first 19 are logged, then one suppression message.
            if (!stopRequested && statsDataBuffersReturned != 0) {
                if (++statsDequeueErrors < 20) {
                    Log.w(TAG, "Can't dequeue input buffer");
                } else if (statsDequeueErrors == 20) {
                    Log.e(TAG, "Suppressing further input buffer errors");
                }
            }
            // Breaks the timing continuity, so the next timestamp is re-anchored on the clock.
            consecutiveFramesRead = 0;
        }
        return input;
    }

    private int simulateRead(ByteBuffer buffer) {
        try {
            // Frames per buffer at 2 bytes per sample, e.g. 4096 bytes in stereo gives 1024
            // frames.
            int readSize = buffer.capacity() / (2 * params.audioChannels);
            long delayUs;
            // Sleeps until startTimeUs plus the duration of the counted frames plus two buffers;
            // on the first read this is two buffers, e.g. 2048 frames at 44100 Hz is 46439 us.
            if (consecutiveFramesRead == 0) {
                delayUs = frameCountToUs(2 * readSize);
            } else {
                long nowUs = System.nanoTime() / 1000;
                long leftToNowUs = startTimeUs - nowUs;
                delayUs = frameCountToUs(consecutiveFramesRead + 2 * readSize) + leftToNowUs;
            }
            // Behind schedule, the buffer is reported at once.
            if (delayUs > 0) {
                // Splits microseconds into millis and nanos, e.g. 46439 us becomes 46 ms and
                // 439000 ns.
                Thread.sleep(delayUs / 1000, (int) (delayUs % 1000 * 1000));
            }
            // The contents are left for eraseReadData to zero.
            buffer.limit(buffer.capacity());
            return buffer.capacity();
        } catch (InterruptedException e) {
            // A negative length makes run() report an error and leave the loop.
            return -1;
        }
    }

    private long getPresentationTimeUs(int length) {
        int readFrames = length / (2 * params.audioChannels);
        long nowUs = System.nanoTime() / 1000;
        // Estimates the anchor as now minus the counted frames and twice this read. E.g. on the
        // first 1024-frame read at 44100 Hz, the anchor is now minus 46439 us and that is the pts;
        // on the next read the pts is anchor plus 23219 us, as long as the estimate stays within
        // 200 ms.
        long presentationTimeStart = nowUs - frameCountToUs(consecutiveFramesRead + 2 * readFrames);
        if (consecutiveFramesRead == 0) {
            startTimeUs = presentationTimeStart;
        } else if (Math.abs(presentationTimeStart - startTimeUs) > 200 * 1000) {
            if (!stopRequested) {
                if (++statsOverflows < 20) {
                    Log.w(TAG, "Pts drift, probably caused by overflow");
                } else if (statsOverflows == 20) {
                    Log.e(TAG, "Suppressing further overflow warnings");
                }
            }
            startTimeUs = presentationTimeStart;
            consecutiveFramesRead = 0;
        }
        long thisFrameUs = startTimeUs + frameCountToUs(consecutiveFramesRead);
        consecutiveFramesRead += readFrames;
        return thisFrameUs;
    }

    private long frameCountToUs(long frames) {
        // Integer division truncates, e.g. 1024 frames at 44100 Hz gives 23219 us.
        return frames * 1000000L / params.audioSamplingRate;
    }

    private void eraseReadData(ByteBuffer buffer, int length) {
        if (silenceBuffer == null || silenceBuffer.capacity() < length) {
            // Direct buffers start zero-filled and nothing writes into this one; doubling the size
            // means small increases in read length need no new allocation.
            silenceBuffer = ByteBuffer.allocateDirect(2 * length);
        }
        // Limits the copy to exactly length zero bytes, written from position 0 of the cleared
        // input buffer.
        silenceBuffer.rewind().limit(length);
        buffer.clear();
        buffer.put(silenceBuffer);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the mute key changes behaviour here.
        if ("mute".equals(key)) {
            mute = Mute.getMute(context);
        }
    }
}
