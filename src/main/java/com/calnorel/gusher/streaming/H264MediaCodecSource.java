/*
 * Feeds a screen capture into a surface-input H.264 encoder and filters what the encoder produces.
 * getEncoderFormat stores the broadcast params and builds a constant-bitrate AVC format.
 * prepareInput then takes the encoder's input surface, and startInput points a mirroring virtual
 * display at that surface, so these three calls must run in that order. validateBuffer drops
 * oversized non-key frames and asks the encoder for a sync frame. setBitrate moves both that size
 * threshold and the live encoder rate.
 */
package com.calnorel.gusher.streaming;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.calnorel.gusher.Analytics;

public class H264MediaCodecSource extends MediaCodecSource implements EncodedVideoSource {

    private final String TAG = "gsh_H264Source-" + instanceNo;

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private Handler handler;
    private BroadcastParams params;
    private int currentBitrate;
    /**
     * Set after an oversized non-key buffer. While it is true, every non-key buffer is rejected
     * until a key frame clears it.
     */
    private boolean skipTillKeyFrame;
    private Surface surface;

    private final ProjectionVideoCapture.ProjectionInvalidListener projectionInvalidListener;

    public H264MediaCodecSource(MediaProjection mediaProjection, ProjectionVideoCapture.ProjectionInvalidListener projectionInvalidListener) {
        this.mediaProjection = mediaProjection;
        this.projectionInvalidListener = projectionInvalidListener;
        // Projection and display callbacks are delivered on the main thread through this handler.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected MediaFormat getEncoderFormat(BroadcastParams params) {
        this.params = params;

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, params.videoWidth, params.videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, params.videoBitRate);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, params.videoFrameRate);
        // The value is in microseconds: on a static screen the encoder repeats the last frame
        // after one second, so output keeps flowing. The one-second key frame interval below
        // bounds how long validateBuffer may keep skipping.
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000 * 1000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    @Override
    protected void prepareInput() {
        // The encoder must already be configured for this call to work; startInput hands the
        // returned surface to the virtual display.
        surface = codec.createInputSurface();
    }

    @Override
    protected void startInput() {
        // Resets the skip threshold to the configured rate, replacing any value an earlier
        // setBitrate stored.
        currentBitrate = params.videoBitRate;
        mediaProjection.registerCallback(mediaProjectionCallback, handler);
        try {
            // 240 is the display density. The auto-mirror flag mirrors the default display's
            // content into the encoder surface.
            virtualDisplay = mediaProjection.createVirtualDisplay("Gusher display",
                    params.videoWidth, params.videoHeight, 240, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, displayCallback, handler);
        } catch (Exception e) {
            // The owner is told first that the projection is unusable (ProjectionVideoCapture then
            // clears it and reports denial), and only then does the failure propagate.
            projectionInvalidListener.onProjectionInvalid();
            throw new StreamingException("Can't create display", e);
        }
    }

    @Override
    protected void stopInput() {
        // The display is released before its target surface. Each failure is only logged, so the
        // other resource is still released and both fields end up null.
        mediaProjection.unregisterCallback(mediaProjectionCallback);
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                Log.w(TAG, "Error stopping display", e);
                Analytics.logErrorEvent(null, "stopping display", e);
            }
            virtualDisplay = null;
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception e) {
                Log.w(TAG, "Error stopping surface", e);
                Analytics.logErrorEvent(null, "stopping surface", e);
            }
            surface = null;
        }
    }

    @Override
    protected boolean validateBuffer(MediaCodec.BufferInfo info) {
        boolean validate = true;
        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            skipTillKeyFrame = false;
        } else if (!skipTillKeyFrame) {
            // Example: at 3,000,000 the limit is 100,000, so a 120,000-byte non-key buffer
            // triggers a sync request and is rejected, together with the non-key buffers after it.
            if (info.size > currentBitrate/30) {
                // Assume size of P-Frame is less than 1/30 of bitrate,
                // otherwise request key frame and skip until it arrives
                requestSyncFrame();
                skipTillKeyFrame = true;
                validate = false;
            }
        } else {
            validate = false;
        }
        return validate;
    }

    /**
     * Asks the running encoder for a key frame; when that key frame arrives, validateBuffer clears
     * skipTillKeyFrame.
     */
    private void requestSyncFrame() {
        Bundle params = new Bundle(1);
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
    }

    private MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // When the projection ends, the failure is stored in the inherited asyncErrorCache
            // rather than thrown from this main-thread callback.
            asyncErrorCache.setError("Projection stopped");
        }
    };

    private VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
        // Display pause and stop are only logged and do not affect encoding state.
        @Override
        public void onPaused() {
            Log.i(TAG, "Display paused");
        }

        @Override
        public void onStopped() {
            Log.i(TAG, "Display stopped");
        }
    };

    @Override
    public void setBitrate(int bitRate) {
        // Stored first so validateBuffer uses the new threshold even before the encoder exists.
        // The encoder's own rate is changed only once codec is set.
        this.currentBitrate = bitRate;
        if (codec != null) {
            Bundle params = new Bundle(1);
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
            codec.setParameters(params);
        }
    }

}
