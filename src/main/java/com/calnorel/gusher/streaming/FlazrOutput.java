/*
 * Publishes encoded audio and video to an RTMP server over Netty. start builds the client,
 * connects and blocks until the connect attempt ends. write and writeFrame turn each buffer into a
 * packet with a millisecond timestamp and push it onto a bounded deque shared with
 * FlvPacketSource. When the deque is full, trimQueue drops packets up to the next video key frame,
 * so the stream resumes on a decodable frame. stop cancels stats logging, stops the packet source,
 * closes the channel, waits for it to close and releases resources; a channel that closes on its
 * own triggers CleanupTask instead.
 */
package com.calnorel.gusher.streaming;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link StreamOutput} that publishes queued audio and video frames over RTMP using Flazr.
 */
public class FlazrOutput implements StreamOutput {

    /**
     * Shared across instances so each output gets a distinct log tag, e.g. "gsh_FlazrOutput-1",
     * then "-2".
     */
    private final static AtomicInteger instanceCount = new AtomicInteger(0);
    final String logTag;

    /**
     * Kept so stop can reach the channel, close it and wait for the close.
     */
    private ChannelFuture connectFuture;
    ClientBootstrap bootstrap;
    private FlvPacketSource packetSource;
    /**
     * Volatile because start, stop and CleanupTask, which runs on its own thread, all write it.
     */
    volatile boolean connected;

    /** Frames waiting to be sent */
    private BlockingDeque<com.a.c.l> frameQueue;

    /**
     * Long.MIN_VALUE means no PTS has been seen yet.
     */
    private long basePts = Long.MIN_VALUE;
    private Runnable statsTask;
    private BufferListener listener;
    private Handler mainHandler;


    public FlazrOutput() {
        logTag = "gsh_FlazrOutput-" + instanceCount.incrementAndGet();
        // Capacity 400 bounds memory and is also the divisor for the fill fraction in writeFrame.
        frameQueue = new LinkedBlockingDeque<com.a.c.l>(400);
        // A single task instance, so removeCallbacks in stop cancels all four scheduled runs at
        // once.
        statsTask = new StatsLogTask(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean start(StreamConfig config, byte[] spsPpsHeader, byte[] audioHeader) {
        Log.i(logTag, "Starting");
        com.a.c.a.g client = new com.a.c.a.g();

        client.a(config.url);
        client.a(com.a.d.b.a("00000000"));
        client.a(com.a.c.c.LIVE);
        client.a(0);

        // The SPS/PPS header is converted to an AVC decoder configuration before it reaches the
        // packet source, which shares frameQueue with the write methods.
        packetSource = new FlvPacketSource(config, frameQueue,
                H264Utils.buildAvcDecoderConfig(spsPpsHeader), audioHeader, listener);
        client.a(packetSource);

        client.a(true);
        // The cached pool serves as both the boss and the worker executor in createBootstrap.
        bootstrap = createBootstrap(Executors.newCachedThreadPool(), client);
        // The connect attempt fails after 10000 ms.
        bootstrap.setOption("connectTimeoutMillis",
                10000);
        Log.i(logTag, "Connecting");
        connectFuture = bootstrap.connect(new InetSocketAddress(client.o(), client.p()));
        // Registered before waiting, so a close that happens later, for example a server
        // disconnect, still runs cleanup on its own thread.
        connectFuture.getChannel().getCloseFuture().addListener(new ChannelCloseListener(this));

        // The queue description is logged 5 s, 30 s, 1 min and 5 min after start.
        mainHandler.postDelayed(statsTask, 5000);
        mainHandler.postDelayed(statsTask, 30000);
        mainHandler.postDelayed(statsTask, 60000);
        mainHandler.postDelayed(statsTask, 300000);

        // Blocks the calling thread until the connection succeeds or fails, bounded by the connect
        // timeout.
        connectFuture.awaitUninterruptibly();
        if (!connectFuture.isSuccess()) {
            Log.e(logTag, "error creating client connection: " + connectFuture.getCause());
            return false;
        }
        connected = true;
        Log.i(logTag, "connected");
        return true;
    }

    private ClientBootstrap createBootstrap(Executor executor, com.a.c.a.g client) {
        NioClientSocketChannelFactory factory = new NioClientSocketChannelFactory(executor, executor);
        ClientBootstrap bootstrap = new ClientBootstrap(factory);
        bootstrap.setPipelineFactory(new com.a.c.a.h(client));
        // tcpNoDelay turns off Nagle's algorithm, so small RTMP messages are sent without waiting
        // to be batched.
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("keepAlive", true);
        return bootstrap;
    }

    @Override
    public void stop() {
        Log.i(logTag, "Stopping. " + describeQueue());
        mainHandler.removeCallbacks(statsTask);
        // Cleared before shutdown begins, so writes made while stopping return false.
        connected = false;
        if (packetSource != null) {
            packetSource.stop();
        }
        if (connectFuture != null) {
            Channel channel = connectFuture.getChannel();
            if (channel != null) {
                channel.close();
                // Waits for the close to finish before resources are released below; the close
                // also fires ChannelCloseListener.
                channel.getCloseFuture().awaitUninterruptibly();
            }
        }
        if (bootstrap != null)
            bootstrap.getFactory().releaseExternalResources();

        Log.i(logTag, "Stopped");
    }

    @Override
    public boolean write(ByteBuffer audioData, long pts) {
        // The PTS is rebased and converted to milliseconds before queuing.
        AudioConfigPacket packet = new AudioConfigPacket(toRelativeTimestamp(pts), audioData);
        // offerLast returns false instead of blocking once 400 entries are queued.
        boolean offer = frameQueue.offerLast(packet);
        if (!offer) {
            trimQueue();
            // Retry after the trim; this result is returned in place of the connected flag.
            return frameQueue.offerLast(packet);
        }
        return connected;
    }

    @Override
    public boolean writeFrame(ByteBuffer frameData, long pts, boolean idr) {
        // Rewrites the buffer in place before the packet wraps it, so the queued data is the
        // converted form.
        H264Utils.replaceStartCodeWithLength(frameData);
        com.a.c.l frame = new VideoDataPacket(toRelativeTimestamp(pts), frameData, idr);
        if (!frameQueue.offerLast(frame)) {
            trimQueue();
            return frameQueue.offerLast(frame);
        }
        // Fill fraction example: 100 queued entries give 100 / 400.0F = 0.25.
        listener.onBufferFill(frame.c().k(), frameQueue.size() / 400.0F);
        return connected;
    }

    @Override
    public void setListener(BufferListener listener) {
        this.listener = listener;
    }

    /**
     * Returns time relative to the earliest PTS seen so far.
     * @param pts in absolute value of microseconds
     * @return time in milliseconds
     */
    private int toRelativeTimestamp(long pts) {
        // Trace: the first pts 5000000 µs sets the base and yields 0 ms; 5040000 yields 40 ms; a
        // later 4990000 is below the base, so the base drops to it and that frame yields 0.
        if (basePts == Long.MIN_VALUE || pts < basePts) {
            if (basePts != Long.MIN_VALUE) {
                Log.i(logTag, "Start pts adjusted by: " + (basePts - pts));
            }
            basePts = pts;
        }
        // The int cast holds up to 2^31 - 1 ms, about 24.8 days after the base.
        return (int) ((pts - basePts) / 1000);
    }

    /** Drops the oldest frame and all following frames up to the next key frame. */
    private void trimQueue() {
        Log.w(logTag, "Output queue overflow. " + describeQueue());
        // The head entry is dropped even if it is a key frame; the loop then drops entries, audio
        // included, until a video key frame or an empty queue.
        com.a.c.l frame = frameQueue.poll();
        while (true) {
            frame = frameQueue.peek();
            if (frame == null || (frame instanceof VideoDataPacket && ((VideoDataPacket) frame).isKeyFrame()))
                break;
            frameQueue.poll();
        }
        Log.w(logTag, "After trim. " + describeQueue());
    }

    /**
     * Called by stop, trimQueue and StatsLogTask while other threads may change the deque; a
     * LinkedBlockingDeque iterator does not throw on concurrent change.
     */
    final String describeQueue() {
        int videoCount = 0;
        int audioCount = 0;
        int videoStartTs = 0;
        int videoEndTs = 0;
        int audioStartTs = 0;
        int audioEndTs = 0;
        // Each span is the last timestamp minus the first one, in queue order.
        for (com.a.c.l frame : frameQueue) {
            int ts = frame.c().i();
            // Only these two packet types are counted; any other entry counts toward the queue
            // size alone.
            if (frame instanceof com.a.c.b.t) {
                if (videoCount == 0)
                    videoStartTs = ts;
                videoCount++;
                videoEndTs = ts;
            } else if (frame instanceof com.a.c.b.e) {
                if (audioCount == 0)
                    audioStartTs = ts;
                audioCount++;
                audioEndTs = ts;
            }
        }
        return "Queue size: " + frameQueue.size()
                + ", video: " + videoCount
                + " / " + (videoEndTs - videoStartTs) + " ms "
                + ", audio: " + audioCount
                + " / " + (audioEndTs - audioStartTs) + " ms."
                + (packetSource == null ? "" : packetSource.describeProgress());
    }
}
