// Helper of the Flazr RTMP client stand-in: AMF0 encoding of command and metadata values (numbers,
// booleans, strings, null, objects, ECMA arrays) and decoding of the server's command replies
// (numbers, booleans, strings, null or undefined, objects, ECMA arrays).
package com.a.c;

import org.jboss.netty.buffer.ChannelBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Amf0 {

    private Amf0() {
    }

    /** Writes one value; a Map becomes an AMF0 object. */
    @SuppressWarnings("unchecked")
    public static void write(ChannelBuffer out, Object value) {
        if (value == null) {
            out.writeByte(0x05);
        } else if (value instanceof Number) {
            out.writeByte(0x00);
            out.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof Boolean) {
            out.writeByte(0x01);
            out.writeByte((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 0xFFFF) {
                out.writeByte(0x0C);
                out.writeInt(bytes.length);
            } else {
                out.writeByte(0x02);
                out.writeShort(bytes.length);
            }
            out.writeBytes(bytes);
        } else if (value instanceof Map) {
            out.writeByte(0x03);
            writeProperties(out, (Map<String, Object>) value);
        } else {
            throw new IllegalArgumentException("Unsupported AMF0 value: " + value.getClass());
        }
    }

    /** Writes a Map as an AMF0 ECMA array, as onMetaData carries it. */
    public static void writeEcmaArray(ChannelBuffer out, Map<String, Object> map) {
        out.writeByte(0x08);
        out.writeInt(map.size());
        writeProperties(out, map);
    }

    private static void writeProperties(ChannelBuffer out, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            writeKey(out, entry.getKey());
            write(out, entry.getValue());
        }
        out.writeShort(0);
        out.writeByte(0x09);
    }

    private static void writeKey(ChannelBuffer out, String key) {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }

    /** Reads all values left in the buffer. */
    public static List<Object> readAll(ChannelBuffer in) {
        List<Object> values = new ArrayList<Object>();
        while (in.readable()) {
            values.add(read(in));
        }
        return values;
    }

    /** Reads one value: Double, Boolean, String, null or Map (object / ECMA array). */
    public static Object read(ChannelBuffer in) {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0x00:
                return Double.longBitsToDouble(in.readLong());
            case 0x01:
                return in.readByte() != 0;
            case 0x02:
                return readString(in);
            case 0x03:
                return readProperties(in);
            case 0x05:
            case 0x06:
                return null;
            case 0x08:
                in.skipBytes(4);
                return readProperties(in);
            default:
                throw new IllegalArgumentException("Unsupported AMF0 type: " + type);
        }
    }

    private static Map<String, Object> readProperties(ChannelBuffer in) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        while (true) {
            String key = readString(in);
            if (key.isEmpty() && in.getUnsignedByte(in.readerIndex()) == 0x09) {
                in.skipBytes(1);
                return map;
            }
            map.put(key, read(in));
        }
    }

    private static String readString(ChannelBuffer in) {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
