/*
 * Captures the screen into an AVC encoder: a virtual display made from the MediaProjection renders
 * into the encoder's input surface. MediaCodecSource.start calls createFormat, prepareInput and
 * startCapture in that order, and release calls releaseCapture. Each encoded frame passes
 * isFrameAccepted, which drops an oversized inter frame, and every inter frame after it, until the
 * requested key frame arrives. setBitrate changes both the encoder's target and the drop threshold
 * while running. Projection and display callbacks run on a main-looper Handler, and a stopped
 * projection reaches the encoder as an error in asyncErrorCache.
 */
package com.calnorel.gusher.streaming;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.calnorel.gusher.Analytics;

/**
 * Encodes frames of the captured screen into ByteBuffers
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class H264Source extends MediaCodecSource implements ControllableEncoder {

    /**
     * Built from the sourceId the superclass constructor has already assigned; DisplayCallback
     * logs with it.
     */
    final String logTag;

    private VirtualDisplay.Callback displayCallback;
    private MediaProjection.Callback projectionCallback;

    private MediaProjection projection;
    private StreamConfig config;
    private Surface surface;
    private VirtualDisplay virtualDisplay;
    private final StopListener stopListener;
    /**
     * True from a key frame request until a key frame arrives; the inter frames in between are
     * dropped.
     */
    private boolean keyFrameRequested;
    /**
     * Drop threshold base for isFrameAccepted; reset to config.bitrate on each startCapture and
     * changed by setBitrate.
     */
    private int bitrate;
    private Handler handler;

    public H264Source(MediaProjection mp, StopListener stopListener) {
        displayCallback = new DisplayCallback(this);
        projectionCallback = new SourceProjectionCallback(this);
        logTag = "gsh_" + "H264Source-" + sourceId;
        this.projection = mp;
        this.stopListener = stopListener;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected MediaFormat createFormat(StreamConfig config) {
        // Kept for startCapture, which needs the size and bitrate once the encoder exists.
        this.config = config;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
        // Frames come from the virtual display through the surface made in prepareInput,
        // not from queued input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        // With no new frame for 1,000,000 µs (one second), the encoder repeats the previous one,
        // so a still screen keeps producing output.
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1_000_000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    @Override
    protected void prepareInput() {
        // Valid only after configure and before encoder.start(); MediaCodecSource.start keeps that
        // order.
        surface = encoder.createInputSurface();
    }

    @Override
    protected void startCapture() {
        bitrate = config.bitrate;
        // Registered on the main-looper handler; SourceProjectionCallback then turns a projection
        // stop into an error that the encoder's next checked call throws.
        projection.registerCallback(projectionCallback, handler);
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        int density = DisplayMetrics.DENSITY_HIGH;
        try {
            virtualDisplay = projection.createVirtualDisplay("Gusher display", config.width, config.height, density, flags, surface, displayCallback, handler);
        } catch (Exception e) {
            // Notifies the stop listener before throwing; for ControllerStopListener this clears
            // the controller's projection, and the codec is left for release().
            stopListener.onStop();
            throw new SourceException("Can't create display", e);
        }
    }

    @Override
    protected void releaseCapture() {
        // Each resource is released on its own, so a failing display release still frees the
        // surface; errors are logged and reported, not rethrown.
        projection.unregisterCallback(projectionCallback);
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                Log.w(logTag, "Error stopping display", e);
                Analytics.sendExceptionEvent(null, "stopping display", e);
            }
            // Nulling the fields makes a second releaseCapture skip these releases.
            virtualDisplay = null;
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception e) {
                Log.w(logTag, "Error stopping surface", e);
                Analytics.sendExceptionEvent(null, "stopping surface", e);
            }
            surface = null;
        }
    }

    @Override
    protected boolean isFrameAccepted(MediaCodec.BufferInfo info) {
        boolean skip = false;
        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) { // Key frame
            keyFrameRequested = false;
        } else {
            if (keyFrameRequested) { // Key frame already requested, waiting
                skip = true;
            } else {
                // Worked example: a bitrate of 1,500,000 gives a threshold of 50,000, so a
                // 60,000-byte inter frame is dropped, a sync frame is requested, and later inter
                // frames are dropped until a key frame comes.
                if (info.size > bitrate / 30) { // Size too big, request key frame
                    requestKeyFrame();
                    keyFrameRequested = true;
                    skip = true;
                } else { // Inter frame, go ahead
                    // Ok
                }
            }
        }
        return !skip;
    }

    private void requestKeyFrame() {
        Bundle b = new Bundle(1);
        // Asks the running encoder for a sync frame as soon as possible.
        b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        encoder.setParameters(b);
    }

    @Override
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
        // encoder is null before start and after release; then only the drop threshold changes,
        // and the next startCapture resets it to config.bitrate.
        if (encoder != null) {
            Bundle b = new Bundle(1);
            b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            encoder.setParameters(b);
        }
    }

}
