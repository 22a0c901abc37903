/*
 * Converts encoder output to length-prefixed AVC form: replaceStartCodeWithLength rewrites a
 * frame's leading 4-byte start code as its length, and buildAvcDecoderConfig splits the codec
 * config at start codes and packs the SPS and PPS into a decoder configuration record.
 */
package com.calnorel.gusher.streaming;

import android.util.Log;

import java.nio.ByteBuffer;

public class H264Utils {

    public static void replaceStartCodeWithLength(ByteBuffer bb) {
        int start = bb.getInt(0);
        // Accepts a start code of 1 or a value already equal to the length, so rewriting a buffer
        // twice passes; e.g. 104 remaining bytes give a length of 100. Anything else throws.
        if ((start == 1) || (start == (bb.remaining() - 4))) {
            bb.putInt(0, bb.remaining() - 4);
        } else {
            throw new SourceException("Incorrect start code");
        }
    }

    public static byte[] buildAvcDecoderConfig(byte[] csd) {
        byte[] sps = null;
        byte[] pps = null;
        byte[][] nals = splitNalUnits(csd);
        for (byte[] nal : nals) {
            // The low 5 bits of the first NAL byte give its type.
            int type = nal[0] & 0x1F;
            switch (type) {
                case 7: // SPS
                    // A later SPS or PPS replaces an earlier one, so only the last of each is
                    // used.
                    sps = nal;
                    break;
                case 8: // PPS
                    pps = nal;
                    break;
                default:
                    Log.w("gsh_RTMPUtils", "Ignoring NAL type: " + type + " CSD: " + com.a.d.b.a(csd, false));
                    break;
            }
        }
        if (sps == null || pps == null) {
            throw new SourceException("Incorrect CSD " + com.a.d.b.a(csd, true));
        }
        // 11 fixed bytes: 6 of header, 2 for the SPS length, 1 for the PPS count and 2 for the PPS
        // length; e.g. a 10-byte SPS and a 4-byte PPS give 25 bytes.
        byte[] conf = new byte[sps.length + pps.length + 11];
        int i = 0;
        conf[i++] = 1; // configurationVersion
        conf[i++] = sps[1]; // avcProfileIndication
        conf[i++] = sps[2]; // profileCompatibility
        conf[i++] = sps[3]; // AVCLevelIndication
        conf[i++] = (byte) 0xFF; // lengthSizeMinusOne
        conf[i++] = (byte) 0xE1; // numOfSequenceParameterSets

        // sequenceParameterSetLengthN
        conf[i++] = (byte) ((sps.length >> 8) & 0xFF);
        conf[i++] = (byte) (sps.length & 0xFF);

        // sequenceParameterSetNALUnitN
        System.arraycopy(sps, 0, conf, i, sps.length);
        i += sps.length;

        conf[i++] = 1; // numOfPictureParameterSets

        // pictureParameterSetLengthN
        conf[i++] = (byte) ((pps.length >> 8) & 0xFF);
        conf[i++] = (byte) (pps.length & 0xFF);

        // pictureParameterSetNALUnitN
        System.arraycopy(pps, 0, conf, i, pps.length);

        return conf;
    }

    private static byte[][] splitNalUnits(byte[] csd) {
        String hex = com.a.d.b.a(csd, true);
        // 3+ zeros followed by 01 - start code
        String[] split = hex.split("(00 )\\1{2,}(01 )", 0);
        // The text must begin with a start code so that split[0] is empty, and at least one NAL
        // must follow; a 3-byte start code 00 00 01 doesn't match the pattern.
        if (split.length < 2 || !split[0].isEmpty()) {
            throw new SourceException("Error parsing NALs " + hex);
        }
        byte[][] nals = new byte[split.length - 1][];
        for (int i = 1; i < split.length; i++) {
            nals[i - 1] = com.a.d.b.a(split[i]);
        }
        return nals;
    }

}
