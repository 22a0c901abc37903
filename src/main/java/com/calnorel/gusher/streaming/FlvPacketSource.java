/*
 * Feeds its caller from a blocking queue that is filled elsewhere. b() supplies the opening
 * messages: metadata from a(), then the AVC config and, when audio is enabled, the AAC config.
 * After that, c() blocks until a message is held and d() hands it over and clears it, so each d()
 * needs a c() before it. stop() ends the stream by setting finished and queuing a marker that
 * unblocks a waiting take. d() also counts video and audio messages for describeProgress.
 */
package com.calnorel.gusher.streaming;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Provides RTMP messages taken from a queue, preceded by metadata and codec configuration.
 */
public class FlvPacketSource implements com.a.c.p {

    private byte[] aacConfig;
    private BlockingQueue<com.a.c.l> queue;
    private StreamConfig config;
    private byte[] avcConfig;
    private final BufferListener reporter;
    private com.a.c.l currentMessage;
    private int videoDurationMs = 0;
    private int videoCount = 0;
    private int audioCount = 0;
    private int audioDurationMs = 0;
    /**
     * Value read through the held message's c().k(); it is reported to reporter on the next c()
     * that has to fetch, and it is 0 after the end marker.
     */
    private int currentSize;
    private volatile boolean finished = false;
    private final com.a.c.l endMarker = new EndMarker(this);

    public FlvPacketSource(StreamConfig config, BlockingQueue<com.a.c.l> queue, byte[] avcConfig, byte[] aacConfig, BufferListener reporter) {
        this.config = config;
        this.queue = queue;
        this.avcConfig = avcConfig;
        this.aacConfig = aacConfig;
        this.reporter = reporter;
    }

    public void stop() {
        finished = true;
        // finished is set before the marker is queued, so the c() that wakes on the marker already
        // returns false.
        queue.offer(endMarker);
    }

    @Override
    public com.a.c.b.p a() {
        // The audio entries are sent even when config.audioEnabled is false, and duration and
        // filesize are fixed at 0.
        Map<String, Object> props = com.a.c.b.b.b(com.a.c.b.b.a("duration", 0d),
                com.a.c.b.b.a("width", (double) config.width),
                com.a.c.b.b.a("height", (double) config.height),
                com.a.c.b.b.a("videodatarate", (double) config.bitrate),
                com.a.c.b.b.a("framerate", (double) config.frameRate),
                com.a.c.b.b.a("videocodecid", 7d), // AVC
                com.a.c.b.b.a("audiodatarate", 64d),
                com.a.c.b.b.a("audiosamplerate", (double) config.sampleRate),
                com.a.c.b.b.a("audiosamplesize", 16d),
                com.a.c.b.b.a("stereo", false),
                com.a.c.b.b.a("audiocodecid", 10d), // AAC
                com.a.c.b.b.a("encoder", "Gusher"),
                com.a.c.b.b.a("filesize", 0d)
        );
        return new com.a.c.b.q("onMetaData", props);
    }

    @Override
    public com.a.c.l[] b() {
        if (config.audioEnabled) {
            return new com.a.c.l[] { a(), new VideoDataPacket(avcConfig), new AudioConfigPacket(aacConfig) };
        }
        return new com.a.c.l[] { a(), new VideoDataPacket(avcConfig) };
    }

    @Override
    public long a(long timestamp) {
        throw new RuntimeException("Seek not supported");
    }

    @Override
    public void e() {

    }

    @Override
    public boolean c() {
        // Fetches only after d() has taken the last message, so repeated c() calls without a d()
        // don't drop a message.
        if (currentMessage == null) {
            // Reports the size of the message handed out before, e.g. 1200 after a message whose
            // size was 1200; the very first call reports 0.
            reporter.onMessageSent(currentSize);
            try {
                currentMessage = queue.take();
                // The marker is compared by identity and dropped, so a d() after it returns null.
                if (currentMessage == endMarker) {
                    currentMessage = null;
                    currentSize = 0;
                } else {
                    currentSize = currentMessage.c().k();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Message queue interrupted!");
            }
        }
        // Returns false once stop() has run, even if a real message was just taken; that message
        // stays in currentMessage.
        return !finished;
    }

    @Override
    public com.a.c.l d() {
        com.a.c.l result = currentMessage;
        currentMessage = null;
        // Only com.a.c.b.t and com.a.c.b.e results are counted, each storing its c().i() as the
        // latest duration; a null result changes nothing.
        if (result instanceof com.a.c.b.t) {
            videoDurationMs = result.c().i();
            videoCount++;
        } else if (result instanceof com.a.c.b.e) {
            audioDurationMs = result.c().i();
            audioCount++;
        }
        return result;
    }

    public String describeProgress() {
        return "Consumed video: " + videoCount + " / " + videoDurationMs + " ms," +
                " audio: " + audioCount + " / " + audioDurationMs + " ms";
    }

}
