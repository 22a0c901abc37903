/*
 * Plays the device side of a stream for Robolectric tests: the screen-capture consent result and
 * its projection binder, a display thread feeding pictures to the video encoder, encoders that
 * produce well-formed config and frame bytes, and a microphone paced in real time. install()
 * registers the encoders and the microphone with Robolectric's shadows and forgets any earlier
 * projection. answerConsent() hands a Projection to the app, and revokeProjection() later stops it
 * through the callback the app passed to start(). InputSurfaceCodec joins the parts: on start it
 * asks its encoder for config with an empty buffer, then runs the display thread into the codec's
 * input buffers, whose bytes the encoders decode back.
 */
package com.calnorel.gusher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.Surface;

import com.calnorel.gusher.streaming.MediaProjectionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's devices for a stream under Robolectric (the part a phone supplies, never app code):
 * the screen-capture consent screen and its MediaProjection, the display that draws into the
 * encoder's input surface, the H.264 and AAC encoders (Robolectric's ShadowMediaCodec) and the
 * microphone (ShadowAudioRecord). Call {@link #install()} at the start of a test, then answer the
 * consent prompt with {@link #answerConsent(boolean)} once the app asked for it.
 *
 * The encoders, like a device's, first put out their codec config (H.264 SPS + PPS with start
 * codes for the configured size; AAC AudioSpecificConfig), then frames: one NAL unit with a start
 * code per picture (an IDR picture each second, flagged as key frame, else non-IDR) and one raw AAC
 * frame per PCM buffer. The display draws 30 pictures a second into an encoder's input surface;
 * the microphone gives a tone in real time. {@link InputSurfaceCodec} is installed for every test
 * in src/test/resources/robolectric.properties.
 */
public class HostDevices {

    /** Pictures per second the display draws. */
    public static final int DISPLAY_FPS = 30;

    /**
     * Set only when consent is granted, and cleared by install(), so revokeProjection acts on the
     * latest grant of the current test.
     */
    private static volatile Projection lastProjection;

    /** Registers the encoders and the microphone; Robolectric clears them after each test. */
    public static void install() {
        // Buffers of 64 KiB for video hold the largest picture written here: a 3000-byte IDR slice
        // plus its 4-byte start code.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, new H264Encoder()));
        // 4 KiB of 16-bit PCM per input buffer, like a device's AAC encoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, new AacEncoder()));
        // A new Microphone is made for each AudioRecord and takes that record's sample rate.
        ShadowAudioRecord.setSourceProvider(Microphone::new);
        lastProjection = null;
    }

    /**
     * Answers the screen-capture prompt the app opened (ProjectionController starts
     * MediaProjectionActivity, which asks the system for consent): the user grants or refuses.
     * Returns the consent screen, finished and destroyed as Android would.
     */
    public static MediaProjectionActivity answerConsent(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Only the next unconsumed activity start is checked, so the consent screen must be the
        // newest one the application started; anything else fails the test.
        if (started == null || !MediaProjectionActivity.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("consent screen not started: " + started);
        }
        ActivityController<MediaProjectionActivity> controller =
                Robolectric.buildActivity(MediaProjectionActivity.class, started).setup();
        MediaProjectionActivity activity = controller.get();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (prompt == null) {
            throw new AssertionError("consent prompt not requested");
        }
        Intent data = null;
        if (grant) {
            // The granted projection travels as a binder under EXTRA_MEDIA_PROJECTION. A refusal
            // sends RESULT_CANCELED with no data.
            lastProjection = new Projection();
            Bundle extras = new Bundle();
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, lastProjection);
            data = new Intent().putExtras(extras);
        }
        shadowOf(activity).receiveResult(prompt.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // The activity is torn down only if it finished itself on the result; a screen that stays
        // open is returned still resumed.
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
        return activity;
    }

    /** The system ends the granted capture (e.g. the user revokes it), as MediaProjection.stop would. */
    public static void revokeProjection() {
        // Does nothing before any grant in this test.
        if (lastProjection != null) {
            lastProjection.stop();
        }
    }

    /** The system side of a granted MediaProjection. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * Set together with running in start(); stop() only uses it while running is true.
         */
        private IMediaProjectionCallback callback;
        volatile boolean running;

        @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; running = true; }
        /**
         * The running check makes a second stop, or a stop before start, a no-op, so the
         * callback's onStop fires at most once. A RemoteException is rethrown unchecked.
         */
        @Override public void stop() {
            if (running) {
                running = false;
                try {
                    callback.onStop();
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        /**
         * Video-only, non-secure capture. isValid follows running, so it turns false once stop()
         * has run.
         */
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback c) { }
        @Override public void unregisterCallback(IMediaProjectionCallback c) { }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie c) { }
        @Override public void setTaskId(int id) { }
        @Override public boolean isValid() { return running; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }

    /**
     * ShadowMediaCodec plus what a device encoder does on its own: an encoder's first output is its
     * codec config, and an encoder with an input surface is fed by the display drawing into it.
     */
    @Implements(MediaCodec.class)
    public static class InputSurfaceCodec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;
        /** One of the device encoders above (H.264, AAC). */
        private boolean encoder;
        private Surface inputSurface;
        /**
         * 1_000_000_000 / 30 gives 33,333,333 ns per picture; integer division drops the leftover
         * third of a nanosecond.
         */
        private static final long FRAME_NS = 1_000_000_000L / DISPLAY_FPS;
        /**
         * Holds the running display thread, or null. draw() loops only while this field still
         * names its own thread, so clearing it is the stop signal.
         */
        private volatile Thread display;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // True only for an encoder of the AVC or AAC type, the two that install() registers,
            // so decoders and other types never get the config buffer below.
            this.encoder = encoder && (name.equals(MediaFormat.MIMETYPE_VIDEO_AVC) || name.equals(MediaFormat.MIMETYPE_AUDIO_AAC));
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            inputSurface = new Surface();
            return inputSurface;
        }

        @Override
        @Implementation
        protected void native_start() {
            super.native_start();
            if (encoder) {
                // An empty input stands for "emit codec config" in the stand-in encoders below.
                int index = super.native_dequeueInputBuffer(0);
                // The empty buffer is queued right after the real start, ahead of any input queued
                // later, so the encoder's first output is its codec config.
                super.native_queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            // Only a codec whose createInputSurface was called gets a display thread.
            if (inputSurface != null) {
                display = new Thread(this::draw, "host display");
                display.setDaemon(true);
                display.start();
            }
        }

        @Implementation
        protected void native_stop() {
            // Clearing the field before interrupting ends the loop even if the interrupt misses a
            // sleep or dequeue. The join waits at most 2 s, and an interrupt of the caller stays
            // set.
            Thread d = display;
            display = null;
            if (d != null) {
                d.interrupt();
                try {
                    d.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Implementation
        protected void native_release() {
            // Release stops the display thread the same way stop does.
            native_stop();
        }

        /** The virtual display drawing pictures into the encoder's input surface. */
        private void draw() {
            long frame = 0;
            long next = System.nanoTime();
            while (display == Thread.currentThread()) {
                try {
                    // Waits up to 20 ms for a free input buffer (the timeout is in microseconds).
                    // If none comes, no picture is made and the frame number stays put.
                    int index = codec.dequeueInputBuffer(20_000);
                    if (index >= 0) {
                        ByteBuffer in = codec.getInputBuffer(index);
                        // Frames 0, 30, 60 and so on are key frames, so there is one per second at
                        // 30 pictures a second.
                        boolean key = frame % DISPLAY_FPS == 0;
                        in.clear();
                        // Each picture is 9 bytes: a marker (1 for a key frame, 2 otherwise) and
                        // then the picture number. H264Encoder reads them back in that order.
                        in.put((byte) (key ? 1 : 2)).putLong(frame);
                        codec.queueInputBuffer(index, 0, in.position(), System.nanoTime() / 1000,
                                key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        frame++;
                    }
                    // A picture each 1/30 s; pictures the encoder had no room for are not made up later.
                    next = Math.max(next + FRAME_NS, System.nanoTime());
                    long waitNs = Math.max(0, next - System.nanoTime());
                    // Thread.sleep takes the wait split into whole milliseconds and the remaining
                    // nanoseconds.
                    Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
                } catch (InterruptedException | RuntimeException e) {
                    return; // the codec stopped or was released
                }
            }
        }
    }

    /** H.264 encoder: SPS + PPS for the configured size, then one IDR or non-IDR NAL per picture. */
    static class H264Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Stays 1280 by 720 until onConfigured reads the format's size.
         */
        private volatile int width = 1280;
        private volatile int height = 720;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An empty input is the config request from native_start. The reply is a start code,
            // the SPS for the current size, another start code and a fixed PPS.
            if (!in.hasRemaining()) {
                out.put(new byte[] {0, 0, 0, 1}).put(sps(width, height));
                out.put(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80});
                return;
            }
            boolean idr = in.get() == 1;
            long picture = in.getLong();
            // Seeding with the picture number gives a picture the same bytes on every run; IDR
            // slices are 3000 bytes, the others 400.
            Random pixels = new Random(picture);
            byte[] slice = new byte[idr ? 3000 : 400];
            pixels.nextBytes(slice);
            slice[0] = (byte) (idr ? 0x65 : 0x41); // nal_unit_type 5 (IDR) or 1 (non-IDR)
            slice[1] = (byte) 0x88;
            out.put(new byte[] {0, 0, 0, 1}).put(slice);
        }

        /** Baseline profile, level 3.1, sized in macroblocks with bottom/right cropping. */
        static byte[] sps(int width, int height) {
            Bits b = new Bits();
            // NAL header byte, then profile_idc 66, a constraint-flags byte and level_idc 31, for
            // the baseline profile and level named above.
            b.u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, 31);
            b.ue(0).ue(0).ue(2).ue(1).u(1, 0); // sps id, log2_max_frame_num-4, poc type 2, 1 ref, no gaps
            // Rounds up to whole 16-pixel macroblocks. 1280 by 720 gives 80 by 45 with no
            // cropping; 854 by 480 gives 54 by 30, which is 864 pixels wide.
            int mbw = (width + 15) / 16;
            int mbh = (height + 15) / 16;
            b.ue(mbw - 1).ue(mbh - 1).u(1, 1).u(1, 1); // frame_mbs_only, direct_8x8_inference
            boolean crop = mbw * 16 != width || mbh * 16 != height;
            b.u(1, crop ? 1 : 0);
            if (crop) {
                // Crop offsets go left, right, top, bottom, each excess halved: 854 wide crops
                // (864 - 854) / 2 = 5 on the right, and 480 high crops nothing.
                b.ue(0).ue((mbw * 16 - width) / 2).ue(0).ue((mbh * 16 - height) / 2);
            }
            // bytes() pads after the stop bit with zeros up to a byte boundary.
            b.u(1, 0).u(1, 1); // no VUI, rbsp stop bit
            return b.bytes();
        }
    }

    /** AAC-LC encoder: AudioSpecificConfig, then one raw frame per PCM buffer. */
    static class AacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * rateIndex is the position of the configured rate in this list; the default 8 is 16000
         * Hz. A rate missing from the list keeps the previous index.
         */
        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        private volatile int rateIndex = 8;
        private volatile int channels = 1;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            for (int i = 0; i < RATES.length; i++) {
                if (RATES[i] == rate) {
                    rateIndex = i;
                }
            }
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                // Five bits of object type 2, four of rate index, four of channel count and three
                // zero bits make two bytes. For example, 44100 Hz stereo gives index 4 and the
                // bytes 0x12 0x10.
                out.put(new Bits().u(5, 2).u(4, rateIndex).u(4, channels).u(3, 0).bytes());
                return;
            }
            int samples = in.remaining() / 2;
            long energy = 0;
            while (in.remaining() >= 2) {
                energy += Math.abs(in.getShort());
            }
            // A full 4096-byte buffer holds 2048 samples and yields a 128-byte frame; short
            // buffers still get 8 bytes. The seed is the sum of absolute sample values, so the
            // same PCM always gives the same frame.
            byte[] frame = new byte[Math.max(8, samples / 16)];
            new Random(energy).nextBytes(frame);
            frame[0] = 0x21; // single channel element
            out.put(frame);
        }
    }

    /** The microphone: a 440 Hz tone, read in real time. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private long sample;

        Microphone(AudioRecord record) {
            sampleRate = record.getSampleRate();
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            // Sleeps for the buffer's playing time so reads come at real-time pace: 4096 bytes at
            // 44100 Hz are 2048 samples, about 46 ms.
            int samples = sizeInBytes / 2;
            try {
                Thread.sleep(samples * 1000L / sampleRate);
            } catch (InterruptedException e) {
                // On an interrupt the flag stays set and the read returns 0 bytes, filling
                // nothing.
                Thread.currentThread().interrupt();
                return 0;
            }
            // Writes through a duplicate, so the caller's buffer position is unchanged; the
            // samples are 16-bit little-endian.
            ByteBuffer pcm = buffer.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // sample keeps counting across calls, so the 440 Hz sine runs on without a phase jump
            // between buffers. The amplitude is 8000 of the 16-bit range.
            for (int i = 0; i < samples; i++, sample++) {
                pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate)));
            }
            return samples * 2;
        }
    }

    /** Big-endian bit writer with Exp-Golomb codes, for the codec configs. */
    static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        /**
         * Appends the low bits of value, most significant first, and writes out each byte as it
         * fills; a bit count of 0 appends nothing.
         */
        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            // Writes value + 1 in binary, preceded by one zero fewer than its length. So 0 gives
            // "1", 2 gives "011", and 79 gives six zeros and then 1010000.
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        byte[] bytes() {
            // Pads a partial last byte with zero bits, since otherwise those bits would never be
            // written.
            if (count > 0) {
                u(8 - count, 0);
            }
            return out.toByteArray();
        }
    }
}
