/*
 * Adapts a blocking queue of RTMP messages to the flazr RtmpReader pull interface.
 * getStartMessages supplies metadata and codec configuration first. After that, hasNext blocks on
 * the queue and next hands out the fetched message. stop sets a volatile flag and enqueues a
 * sentinel, so a reader blocked in take wakes up and ends. Sent sizes reach the observer one step
 * late, and seeking and aggregation are rejected.
 */
package com.calnorel.gusher.streaming;

import com.flazr.rtmp.RtmpHeader;
import com.flazr.rtmp.RtmpMessage;
import com.flazr.rtmp.RtmpReader;
import com.flazr.rtmp.message.AbstractMessage;
import com.flazr.rtmp.message.Audio;
import com.flazr.rtmp.message.Metadata;
import com.flazr.rtmp.message.MetadataAmf0;
import com.flazr.rtmp.message.Video;

import java.util.concurrent.BlockingQueue;

import org.jboss.netty.buffer.ChannelBuffer;

public class QueueRtmpReader implements RtmpReader {

    private BroadcastParams params;
    /**
     * Messages are taken in queue order; hasNext is the only place in this class that removes
     * them.
     */
    private BlockingQueue<RtmpMessage> messageQueue;
    private int statsVideoTime = 0;
    private int statsVideoMessages = 0;
    private int statsAudioTime = 0;
    private int statsAudioMessages = 0;
    /**
     * Raw codec configuration records, which getStartMessages wraps into messages.
     */
    private byte[] videoCsd;
    private byte[] audioCsd;
    private volatile boolean stopped = false;
    private final BroadcastOutput.OutputObserver observer;

    /**
     * Holds the message fetched by hasNext that next has not yet handed out. nextMessageSize is
     * its header size, reported when the following hasNext runs.
     */
    private RtmpMessage nextMessage;
    private int nextMessageSize;

    /**
     * Sentinel compared by identity in hasNext; it is never returned to the caller.
     */
    private final RtmpMessage eosDummyMessage = new RtmpMessage() {
        @Override
        public void decode(ChannelBuffer buffer) {
        }

        @Override
        public ChannelBuffer encode() {
            return null;
        }

        @Override
        public RtmpHeader getHeader() {
            return null;
        }
    };

    public QueueRtmpReader(BroadcastParams params, BlockingQueue<RtmpMessage> messageQueue, byte[] videoCsd, byte[] audioCsd, BroadcastOutput.OutputObserver observer) {
        this.params = params;
        this.messageQueue = messageQueue;
        this.videoCsd = videoCsd;
        this.audioCsd = audioCsd;
        this.observer = observer;
    }

    public void stop() {
        stopped = true;
        messageQueue.offer(eosDummyMessage);
    }

    @Override
    public Metadata getMetadata() {
        // Duration, file size, audio data rate 64, mono and 16-bit samples are fixed values; the
        // other fields come from params.
        return new MetadataAmf0("onMetaData", AbstractMessage.map(
                AbstractMessage.pair("duration", 0.0),
                AbstractMessage.pair("width", (double)params.videoWidth),
                AbstractMessage.pair("height", (double)params.videoHeight),
                AbstractMessage.pair("videodatarate", (double) params.videoBitRate),
                AbstractMessage.pair("framerate", (double) params.videoFrameRate),
                AbstractMessage.pair("videocodecid", 7.0), // AVC
                AbstractMessage.pair("audiodatarate", 64d),
                AbstractMessage.pair("audiosamplerate", (double)params.audioSamplingRate),
                AbstractMessage.pair("audiosamplesize", 16d),
                AbstractMessage.pair("stereo", false),
                AbstractMessage.pair("audiocodecid", 10.0), // AAC
                AbstractMessage.pair("encoder", "Gusher"),
                AbstractMessage.pair("filesize", 0.0)));
    }

    @Override
    public RtmpMessage[] getStartMessages() {
        if (params.hasAudio) {
            RtmpMessage[] tab = new RtmpMessage[3];
            // Codec configuration follows the metadata and precedes any queued frame. The audio
            // record is included only when params.hasAudio.
            tab[0] = getMetadata();  // has to be first!
            tab[1] = new H264VideoMessage(videoCsd);
            tab[2] = new AACAudioMessage(audioCsd);
            return tab;
        } else {
            RtmpMessage[] tab = new RtmpMessage[2];
            tab[0] = getMetadata();  // has to be first!
            tab[1] = new H264VideoMessage(videoCsd);
            return tab;
        }
    }

    @Override
    public void setAggregateDuration(int targetDuration) {
        // Zero or negative durations are accepted and mean no aggregation.
        if(targetDuration > 0) {
            throw new RuntimeException("Aggregation not supported");
        }
    }

    @Override
    public long getTimePosition() {
        throw new RuntimeException("Seek not supported");
    }

    @Override
    public long seek(long timePosition) {
        throw new RuntimeException("Seek not supported");
    }

    @Override
    public boolean hasNext() {
        if(nextMessage == null) {
            // Reports the previous message as sent. For example, after next returned a 1200-byte
            // message, this passes 1200 before blocking. The first call passes 0.
            observer.onFrameSent(nextMessageSize);
            try {
                nextMessage = messageQueue.take();
                // The sentinel leaves no pending message, and because stopped is already set, the
                // method returns false.
                if(nextMessage == eosDummyMessage) {
                    nextMessage = null;
                    nextMessageSize = 0;
                } else {
                    nextMessageSize = nextMessage.getHeader().getSize();
                }
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked because hasNext cannot declare
                // InterruptedException.
                throw new RuntimeException("Message queue interrupted!");
            }
        }
        // After stop this is false even when a real message was just fetched, so that message is
        // never handed out.
        return !stopped;
    }

    @Override
    public RtmpMessage next() {
        // Clearing the slot makes the next hasNext fetch a new message. Called without a prior
        // hasNext, this returns null.
        RtmpMessage result = nextMessage;
        nextMessage = null;
        if (result instanceof Video) {
            // The stats keep a count and the latest header time for each media type.
            statsVideoTime = result.getHeader().getTime();
            statsVideoMessages++;
        } else if (result instanceof Audio) {
            statsAudioTime = result.getHeader().getTime();
            statsAudioMessages++;
        }
        return result;
    }

    @Override
    public void close() {
    }

    public String getStats() {
        return "Consumed video: " + statsVideoMessages + " / " + statsVideoTime + " ms, "
                + "audio: " + statsAudioMessages + " / " + statsAudioTime + " ms";
    }

}
