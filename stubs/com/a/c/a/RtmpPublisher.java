// Helper of the Flazr RTMP client stand-in (in place of its client handler and chunk codec): one
// connection that publishes a stream. RTMP simple handshake (C0/C1/C2), set chunk size, connect,
// releaseStream / FCPublish / createStream, publish(streamName, type); once the server answers
// NetStream.Publish.Start a writer thread sends the reader's start messages (metadata as
// @setDataFrame, codec configs) and then its messages in chunks, each write awaited so a slow
// connection holds the reader back.
package com.a.c.a;

import android.util.Log;

import com.a.c.Amf0;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtmpPublisher extends SimpleChannelUpstreamHandler implements Runnable {

    private static final String TAG = "gsh_RtmpPublisher";
    private static final int HANDSHAKE_SIZE = 1536;
    private static final int OUT_CHUNK_SIZE = 4096;

    private static final int CSID_CONTROL = 2;
    private static final int CSID_COMMAND = 3;
    private static final int CSID_AUDIO = 4;
    private static final int CSID_DATA = 5;
    private static final int CSID_VIDEO = 6;
    private static final int CSID_STREAM = 8;

    private static final int TYPE_SET_CHUNK_SIZE = 1;
    private static final int TYPE_ABORT = 2;
    private static final int TYPE_ACK = 3;
    private static final int TYPE_USER_CONTROL = 4;
    private static final int TYPE_WINDOW_ACK_SIZE = 5;
    private static final int TYPE_COMMAND_AMF0 = 20;

    private static final double TXN_CONNECT = 1;
    private static final double TXN_CREATE_STREAM = 4;

    private final g options;
    private final ChannelBuffer input = ChannelBuffers.dynamicBuffer();
    private final Map<Integer, ChunkStream> inStreams = new HashMap<Integer, ChunkStream>();
    private boolean handshakeDone;
    private int inChunkSize = 128;
    private int outChunkSize = 128;
    private long bytesRead;
    private long bytesAcked;
    private long windowAckSize = Long.MAX_VALUE;
    private int streamId;
    private boolean publishing;
    private volatile Channel channel;

    /** Reassembly state of one incoming chunk stream. */
    private static final class ChunkStream {
        int length;
        int type;
        int streamId;
        boolean extendedTime;
        ChannelBuffer payload;
    }

    public RtmpPublisher(g options) {
        this.options = options;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        channel = e.getChannel();
        Log.i(TAG, "Connected to " + options.o() + ":" + options.p() + ", handshake");
        ChannelBuffer c0c1 = ChannelBuffers.buffer(1 + HANDSHAKE_SIZE);
        c0c1.writeByte(0x03);
        c0c1.writeInt(0);
        c0c1.writeBytes(options.getClientVersion(), 0, 4);
        byte[] random = new byte[HANDSHAKE_SIZE - 8];
        new Random().nextBytes(random);
        c0c1.writeBytes(random);
        channel.write(c0c1);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        ChannelBuffer received = (ChannelBuffer) e.getMessage();
        bytesRead += received.readableBytes();
        input.writeBytes(received);
        if (!handshakeDone) {
            if (input.readableBytes() < 1 + 2 * HANDSHAKE_SIZE) {
                return;
            }
            input.skipBytes(1);
            ChannelBuffer c2 = ChannelBuffers.buffer(HANDSHAKE_SIZE);
            input.readBytes(c2, HANDSHAKE_SIZE); // echo S1
            input.skipBytes(HANDSHAKE_SIZE);
            channel.write(c2);
            handshakeDone = true;
            onHandshakeDone();
        }
        while (readChunk()) {
            // one chunk per pass
        }
        input.discardReadBytes();
        if (bytesRead - bytesAcked >= windowAckSize) {
            bytesAcked = bytesRead;
            ChannelBuffer ack = ChannelBuffers.buffer(4);
            ack.writeInt((int) bytesRead);
            write(CSID_CONTROL, TYPE_ACK, 0, 0, ack);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        if (!(e.getCause() instanceof ClosedChannelException)) {
            Log.w(TAG, "Connection error", e.getCause());
        }
        e.getChannel().close();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Log.i(TAG, "Connection closed");
    }

    private void onHandshakeDone() {
        ChannelBuffer size = ChannelBuffers.buffer(4);
        size.writeInt(OUT_CHUNK_SIZE);
        write(CSID_CONTROL, TYPE_SET_CHUNK_SIZE, 0, 0, size);
        outChunkSize = OUT_CHUNK_SIZE;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("app", options.getAppName());
        params.put("type", "nonprivate");
        params.put("flashVer", "FMLE/3.0 (compatible; Gusher)");
        params.put("swfUrl", options.getTcUrl());
        params.put("tcUrl", options.getTcUrl());
        Log.i(TAG, "connect " + options.getTcUrl());
        sendCommand(CSID_COMMAND, 0, "connect", TXN_CONNECT, params);
    }

    /** Reads one complete chunk from input; false (input untouched) if it is not all there yet. */
    private boolean readChunk() {
        int pos = input.readerIndex();
        int end = input.writerIndex();
        if (pos >= end) {
            return false;
        }
        int first = input.getUnsignedByte(pos++);
        int fmt = first >>> 6;
        int csid = first & 0x3F;
        if (csid == 0) {
            if (end < pos + 1) return false;
            csid = 64 + input.getUnsignedByte(pos++);
        } else if (csid == 1) {
            if (end < pos + 2) return false;
            csid = 64 + input.getUnsignedByte(pos) + 256 * input.getUnsignedByte(pos + 1);
            pos += 2;
        }
        int headerSize = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
        if (end < pos + headerSize) {
            return false;
        }
        ChunkStream stream = inStreams.get(csid);
        if (stream == null) {
            stream = new ChunkStream();
            inStreams.put(csid, stream);
        }
        int length = stream.length;
        int type = stream.type;
        int msgStreamId = stream.streamId;
        boolean extendedTime = stream.extendedTime;
        if (fmt < 3) {
            extendedTime = input.getUnsignedMedium(pos) == 0xFFFFFF;
        }
        if (fmt < 2) {
            length = input.getUnsignedMedium(pos + 3);
            type = input.getUnsignedByte(pos + 6);
        }
        if (fmt == 0) {
            msgStreamId = Integer.reverseBytes(input.getInt(pos + 7));
        }
        pos += headerSize + (extendedTime ? 4 : 0);
        int have = stream.payload == null ? 0 : stream.payload.readableBytes();
        int n = Math.min(inChunkSize, length - have);
        if (end < pos + n) {
            return false;
        }
        stream.length = length;
        stream.type = type;
        stream.streamId = msgStreamId;
        stream.extendedTime = extendedTime;
        if (stream.payload == null) {
            stream.payload = ChannelBuffers.buffer(length);
        }
        stream.payload.writeBytes(input, pos, n);
        input.readerIndex(pos + n);
        if (stream.payload.readableBytes() == length) {
            ChannelBuffer body = stream.payload;
            stream.payload = null;
            onMessage(type, body);
        }
        return true;
    }

    private void onMessage(int type, ChannelBuffer body) {
        switch (type) {
            case TYPE_SET_CHUNK_SIZE:
                inChunkSize = body.readInt() & 0x7FFFFFFF;
                break;
            case TYPE_ABORT:
                ChunkStream aborted = inStreams.get(body.readInt());
                if (aborted != null) {
                    aborted.payload = null;
                }
                break;
            case TYPE_USER_CONTROL:
                if (body.readUnsignedShort() == 6) { // ping request -> ping response
                    ChannelBuffer pong = ChannelBuffers.buffer(6);
                    pong.writeShort(7);
                    pong.writeInt(body.readInt());
                    write(CSID_CONTROL, TYPE_USER_CONTROL, 0, 0, pong);
                }
                break;
            case TYPE_WINDOW_ACK_SIZE:
                windowAckSize = body.readInt() & 0xFFFFFFFFL;
                break;
            case TYPE_COMMAND_AMF0:
                onCommand(Amf0.readAll(body));
                break;
            default:
                break;
        }
    }

    private void onCommand(List<Object> values) {
        String name = (String) values.get(0);
        double txn = values.size() > 1 && values.get(1) instanceof Double ? (Double) values.get(1) : 0;
        Object info = values.size() > 3 ? values.get(3) : null;
        String stream = options.getStreamName();
        if ("_result".equals(name) && txn == TXN_CONNECT) {
            Log.i(TAG, "connected, creating stream");
            sendCommand(CSID_COMMAND, 0, "releaseStream", 2d, null, stream);
            sendCommand(CSID_COMMAND, 0, "FCPublish", 3d, null, stream);
            sendCommand(CSID_COMMAND, 0, "createStream", TXN_CREATE_STREAM, null);
        } else if ("_result".equals(name) && txn == TXN_CREATE_STREAM) {
            streamId = ((Number) info).intValue();
            Log.i(TAG, "publish on stream " + streamId);
            sendCommand(CSID_STREAM, streamId, "publish", 0d, null, stream, options.getPublishType().value);
        } else if ("_error".equals(name)) {
            Log.w(TAG, "Server error: " + info);
            channel.close();
        } else if ("onStatus".equals(name) && info instanceof Map) {
            Object code = ((Map<?, ?>) info).get("code");
            Log.i(TAG, "onStatus " + code);
            if ("NetStream.Publish.Start".equals(code) && !publishing) {
                publishing = true;
                new Thread(this, "RTMP publish").start();
            } else if ("error".equals(((Map<?, ?>) info).get("level"))) {
                channel.close();
            }
        }
    }

    /** Writer thread: start messages, then the reader's messages until it ends. */
    @Override
    public void run() {
        com.a.c.p reader = options.getReader();
        try {
            boolean ok = true;
            for (com.a.c.l message : reader.b()) {
                ok = ok && send(message);
            }
            while (ok && reader.c()) {
                com.a.c.l message = reader.d();
                if (message != null) {
                    ok = send(message);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Publishing stopped", e);
        } finally {
            reader.e();
        }
        Log.i(TAG, "Publishing ended");
        if (options.isCloseOnEnd() && channel.isConnected()) {
            sendCommand(CSID_COMMAND, 0, "FCUnpublish", 0d, null, options.getStreamName());
            sendCommand(CSID_STREAM, streamId, "deleteStream", 0d, null, (double) streamId);
            channel.close();
        }
    }

    private boolean send(com.a.c.l message) {
        com.a.c.i header = message.c();
        ChannelBuffer body = message.d();
        int csid;
        if (header.type == com.a.c.i.TYPE_AUDIO) {
            csid = CSID_AUDIO;
        } else if (header.type == com.a.c.i.TYPE_VIDEO) {
            csid = CSID_VIDEO;
        } else {
            csid = CSID_DATA;
            if (message instanceof com.a.c.b.p) {
                ChannelBuffer prefix = ChannelBuffers.dynamicBuffer(16);
                Amf0.write(prefix, "@setDataFrame");
                body = ChannelBuffers.wrappedBuffer(prefix, body);
            }
        }
        ChannelFuture future = write(csid, header.type, streamId, header.i() + options.getStart(), body);
        future.awaitUninterruptibly();
        return future.isSuccess();
    }

    private void sendCommand(int csid, int msgStreamId, Object... values) {
        ChannelBuffer body = ChannelBuffers.dynamicBuffer(128);
        for (Object value : values) {
            Amf0.write(body, value);
        }
        write(csid, TYPE_COMMAND_AMF0, msgStreamId, 0, body);
    }

    /** Writes one message as a type 0 chunk followed by type 3 continuation chunks. */
    private ChannelFuture write(int csid, int type, int msgStreamId, int time, ChannelBuffer body) {
        int size = body.readableBytes();
        boolean extendedTime = time >= 0xFFFFFF;
        int chunkSize = outChunkSize;
        ChannelBuffer out = ChannelBuffers.buffer(size + 16 + (size / chunkSize + 1) * 5);
        out.writeByte(csid);
        out.writeMedium(extendedTime ? 0xFFFFFF : time);
        out.writeMedium(size);
        out.writeByte(type);
        out.writeInt(Integer.reverseBytes(msgStreamId));
        if (extendedTime) {
            out.writeInt(time);
        }
        int offset = body.readerIndex();
        int left = size;
        while (true) {
            int n = Math.min(left, chunkSize);
            out.writeBytes(body, offset, n);
            offset += n;
            left -= n;
            if (left == 0) {
                break;
            }
            out.writeByte(0xC0 | csid);
            if (extendedTime) {
                out.writeInt(time);
            }
        }
        return channel.write(out);
    }
}
