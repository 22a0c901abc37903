/*
 * Runs one streaming session: start builds a config and launches a worker thread that sets up the
 * video encoder from the ScreenCaptureController, the AAC audio source, the stream output and a
 * BitrateController, connects, and then pumps encoded buffers to the output until stop or a
 * disconnect. Each state change is logged and posted to the listener through the Handler, and
 * stats from the BitrateController reach the listener through onStatsUpdated. Whatever happens,
 * the finally block releases the audio encoder, video encoder and output, each in its own try so
 * one failure does not skip the rest.
 */
package com.calnorel.gusher.streaming;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.VideoQuality;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class Broadcast implements StatsListener, Runnable {

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final String logTag = "gsh_" + "Broadcast" + "-" + instanceCounter.incrementAndGet();

    private final Context context;

    /**
     * Package-private; StateDispatchTask reads it when the posted task runs, not when it was
     * posted.
     */
    BroadcastListener listener;
    /**
     * Bound to the constructing thread's Looper; state changes posted from the worker run there.
     */
    private Handler handler;

    private ScreenCaptureController videoSourceProvider;

    private StreamConfig config;
    private ControllableEncoder videoEncoder;
    private MediaEncoder audioEncoder;
    private StreamOutput streamOutput;

    private byte[] videoConfig;
    private byte[] audioConfig;
    private BitrateController bitrateController;
    /**
     * Set by stop on the caller's thread and polled by streamLoop on the worker, hence volatile.
     */
    private volatile boolean stopRequested;
    private StreamState state = StreamState.READY;

    public Broadcast(Context context) {
        this.context = context;
        handler = new Handler();
        setState(StreamState.WAITING_FOR_PROJECTION);
    }

    public void setListener(BroadcastListener listener) {
        this.listener = listener;
    }

    public void start(ScreenCaptureController sourceProvider, String serverUrl) {
        this.videoSourceProvider = sourceProvider;

        setState(StreamState.STARTING);
        this.config = createConfig(serverUrl);
        // Cleared here so a later start after stop runs its loop.
        this.stopRequested = false;

        Thread thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        Log.i(logTag, "Stop requested");
        this.stopRequested = true;
    }

    public StreamState getState() {
        return state;
    }

    private void setState(StreamState state) {
        Log.i(logTag, state.name());
        this.state = state;

        handler.post(new StateDispatchTask(this, state));
    }

    private StreamConfig createConfig(String serverUrl) {
        StreamConfig config = new StreamConfig();

        config.minBitrate = 250000;
        config.maxBitrate = 15000000;
        config.frameRate = 60;

        config.audioEnabled = true;
        // 16 kHz mono, which AacAudioSource encodes at 64 kbps.
        config.sampleRate = 16000;
        config.channelCount = 1;

        VideoQuality quality = VideoQuality.load(context);
        config.width = quality.getWidth();
        config.height = quality.getHeight();
        // The BitrateController starts from this bitrate and stays between minBitrate and
        // maxBitrate.
        config.bitrate = quality.getBitrate();

        config.url = serverUrl;

        return config;
    }


    @Override
    public void run() {
        try {
            Thread.currentThread().setName("Broadcast");

            Log.i(logTag, "Starting session");
            setupVideo();
            setupAudio();
            Log.i(logTag, "starting stream");

            streamOutput = new FlazrOutput();
            bitrateController = new BitrateController(config, videoEncoder, this);
            streamOutput.setListener(bitrateController);

            setState(StreamState.CONNECTING);
            // The codec configs gathered during setup are handed to the output here, so setup must
            // come first.
            if (streamOutput.start(config, videoConfig, audioConfig)) {
                setState(StreamState.STREAMING);
                Analytics.sendScreenView(context, "Streaming");
                streamLoop();
            } else {
                setState(StreamState.CONNECTION_ERROR);
            }

            // Reached after the loop ends or the connection fails; exceptions skip it and go to
            // the catch.
            setState(StreamState.STOPPING);
        } catch (RuntimeException e) {
            Log.w(logTag, "Streaming interrupted by exception", e);
            // Setup and loop stages set VIDEO_ERROR or AUDIO_ERROR before rethrowing; that state
            // is kept when hasTip reports true for it, otherwise UNKNOWN_ERROR replaces it.
            if (!state.hasTip()) {
                setState(StreamState.UNKNOWN_ERROR);
            }
            Analytics.sendExceptionEvent(context, state.name(), e);
        } finally {
            Log.i(logTag, "Finally cleanup");
            if (audioEncoder != null) {
                try {
                    audioEncoder.release();
                } catch (RuntimeException e) {
                    Log.w(logTag, "Audio stopping error", e);
                    Analytics.sendExceptionEvent(context, "stopping audio", e);
                }
            }
            if (videoEncoder != null) {
                try {
                    videoEncoder.release();
                } catch (RuntimeException e) {
                    Log.w(logTag, "Video stopping error", e);
                    Analytics.sendExceptionEvent(context, "stopping video", e);
                }
            }
            if (streamOutput != null) {
                try {
                    streamOutput.stop();
                } catch (RuntimeException e) {
                    Log.w(logTag, "Output stopping error", e);
                    Analytics.sendExceptionEvent(context, "stopping output", e);
                }
            }
        }

        // 1 when the caller requested stop and 0 when the session ended on its own; the label is
        // the last state before STOPPED.
        Analytics.sendStatEvent(context, "stop", stopRequested ? 1L : 0L, getState().name());

        setState(StreamState.STOPPED);
        setState(StreamState.DONE);
    }

    protected void setupVideo() {
        try {
            videoEncoder = videoSourceProvider.createSource();
            videoEncoder.start(config);
            // Codec config is fetched once per Broadcast and reused if start runs again.
            if(videoConfig == null) {
                videoConfig = videoEncoder.getCodecConfig();
            }
        } catch (RuntimeException e) {
            setState(StreamState.VIDEO_ERROR);
            throw e;
        }
    }

    protected void setupAudio() {
        if (config.audioEnabled) {
            try {
                audioEncoder = new AacAudioSource(context);
                audioEncoder.start(config);
                if(audioConfig == null) {
                    audioConfig = audioEncoder.getCodecConfig();
                }
            } catch (RuntimeException e) {
                setState(StreamState.AUDIO_ERROR);
                throw e;
            }
        }
    }

    private void streamLoop() {
        boolean connected = true;
        while (!stopRequested) {

            // Switches between STREAMING and LOW_BANDWIDTH_ERROR as the controller's flag changes;
            // other states are left alone.
            if (state == StreamState.STREAMING && bitrateController.isLowBandwidth()) {
                setState(StreamState.LOW_BANDWIDTH_ERROR);
            } else if (state == StreamState.LOW_BANDWIDTH_ERROR && !bitrateController.isLowBandwidth()) {
                setState(StreamState.STREAMING);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            if (config.audioEnabled) { // drain audio before video
                try {
                    // Non-blocking audio poll; each audio buffer restarts the loop, so all pending
                    // audio is written before any video.
                    ByteBuffer buffer = audioEncoder.dequeueBuffer(info, 0);
                    if (buffer != null) {
                        connected = streamOutput.write(buffer, info.presentationTimeUs);
                        continue;
                    }
                } catch (RuntimeException e) {
                    setState(StreamState.AUDIO_ERROR);
                    throw e;
                }
            }

            try {
                // The 5 ms wait bounds how long one pass blocks, so the stop flag and bandwidth
                // checks run often.
                ByteBuffer buffer = videoEncoder.dequeueBuffer(info, 5000); // 5 ms timeout
                if (buffer != null) {
                    boolean isSyncFrame = (info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                    connected = streamOutput.writeFrame(buffer, info.presentationTimeUs, isSyncFrame);
                }
            } catch (RuntimeException e) {
                setState(StreamState.VIDEO_ERROR);
                throw e;
            }
            // connected holds the result of the latest write, audio or video.
            if (!connected) {
                setState(StreamState.DISCONNECTED_ERROR);
                break;
            }
        }
    }

    @Override
    public void onStatsUpdated(StreamStats stats) {
        if(listener != null) {
            listener.onStatsUpdated(stats);
        }
    }
}
