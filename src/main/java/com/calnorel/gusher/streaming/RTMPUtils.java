/*
 * Converts H.264 encoder output into the layout RTMP carries. Frames get 4-byte length prefixes in
 * place of start codes, and codec data becomes an AVC decoder configuration record built from the
 * SPS and PPS.
 */
package com.calnorel.gusher.streaming;

import android.util.Log;

import com.flazr.util.Utils;

import java.nio.ByteBuffer;

public class RTMPUtils {

    private static final String TAG = "gsh_RTMPUtils";

    // Replaces 4-byte start code with big-endian size of the rest of the buffer
    public static void startCodeToSizePrefixed(ByteBuffer buff) {
        // This is an absolute read while remaining() counts from the position, so the buffer is
        // expected at position 0. 1 means a start code; an existing length prefix is also
        // accepted. Example: 1004 bytes get the prefix 1000.
        int size = buff.getInt(0);
        if (!(size == 1 || size == buff.remaining() - 4)) {
            throw new StreamingException("Incorrect start code");
        }
        buff.putInt(0, buff.remaining() - 4);
    }

    // Builds AVC decoder configuration record from SPS and PPS NAL units
    public static byte[] mp4CsdToRTMP(byte[] csd) {
        byte[][] nal = splitNals(csd);
        byte[] sps = null, pps = null;
        for (byte[] unit : nal) {
            // The low five bits give the NAL type. Other units are dropped, and a later SPS or PPS
            // replaces an earlier one.
            int type = unit[0] & 0x1F;
            if (type == 7) {
                sps = unit;
            } else if (type == 8) {
                pps = unit;
            } else {
                Log.w(TAG, "Ignoring NAL type: " + type + " CSD: " + Utils.toHex(csd, false));
            }
        }

        if (sps == null || pps == null) {
            throw new StreamingException("Incorrect CSD " + Utils.toHex(csd, true));
        }

        byte[] spsLen = {(byte) (sps.length >> 8 & 0xff), (byte) (sps.length & 0xff)};
        byte[] ppsLen = {(byte) (pps.length >> 8 & 0xff), (byte) (pps.length & 0xff)};
        byte[] res = new byte[7 + spsLen.length + ppsLen.length + sps.length + pps.length];

        int offset = 0;
        // Version 1, then profile, compatibility and level from SPS bytes 1 to 3. The low bits
        // declare 4-byte NAL lengths, matching startCodeToSizePrefixed, and a single SPS.
        res[offset] = 1;
        offset++;
        res[offset] = sps[1];
        offset++;
        res[offset] = sps[2];
        offset++;
        res[offset] = sps[3];
        offset++;
        res[offset] = (byte) (0xff & 0xfc | (4 - 1));
        offset++;
        res[offset] = (byte) (0xff & 0xe0 | 1);

        offset++;
        System.arraycopy(spsLen, 0, res, offset, spsLen.length);
        offset += spsLen.length;
        System.arraycopy(sps, 0, res, offset, sps.length);
        offset += sps.length;

        res[offset] = (byte) 1;
        offset++;
        System.arraycopy(ppsLen, 0, res, offset, ppsLen.length);
        offset += ppsLen.length;
        System.arraycopy(pps, 0, res, offset, pps.length);

        return res;
    }

    private static byte[][] splitNals(byte[] csd) {
        String hex = Utils.toHex(csd, true);
        // Splits the spaced hex on three or more zero bytes followed by 01. The input must start
        // with such a code, which makes the first part empty.
        String[] parts = hex.split("(00 )\\1{2,}(01 )", 0);
        if (parts.length < 2 || !parts[0].isEmpty()) {
            throw new StreamingException("Error parsing NALs " + hex);
        }
        byte[][] nal = new byte[parts.length - 1][];
        for (int i = 1; i < parts.length; i++) {
            nal[i - 1] = Utils.fromHex(parts[i]);
        }
        return nal;
    }

}
