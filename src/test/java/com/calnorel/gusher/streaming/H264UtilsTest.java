/*
 * Checks H264Utils on hand-built byte arrays. buildAvcDecoderConfig must find the SPS and PPS
 * after start codes in codec-specific data and pack them into a length-prefixed record, throwing
 * SourceException when the PPS is missing or the data does not begin with a start code.
 * replaceStartCodeWithLength must turn a leading four-byte start code into the NAL length, leave
 * an existing length alone and throw on another leading value.
 */
package com.calnorel.gusher.streaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class H264UtilsTest {

    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    @Test
    public void decoderConfigHoldsSpsAndPpsFromTheCodecConfig() {
        // A start code and the SPS, then a start code with a three-byte NAL unit that the expected
        // record leaves out, then a five-byte zero-led start sequence and the PPS.
        byte[] csd = concat(new byte[] {0, 0, 0, 1}, SPS, new byte[] {0, 0, 0, 1, 0x06, 0x05, 0x01},
                new byte[] {0, 0, 0, 0, 1}, PPS);
        // The header repeats SPS bytes 1 to 3; 0 6 and 0 4 are the two-byte lengths of the
        // six-byte SPS and the four-byte PPS.
        byte[] expected = concat(new byte[] {1, 0x42, (byte) 0xC0, 0x1F, (byte) 0xFF, (byte) 0xE1, 0, 6}, SPS,
                new byte[] {1, 0, 4}, PPS);
        assertArrayEquals(expected, H264Utils.buildAvcDecoderConfig(csd));

        assertThrows("no PPS", SourceException.class,
                () -> H264Utils.buildAvcDecoderConfig(concat(new byte[] {0, 0, 0, 1}, SPS)));
        // The same units without a leading start code are rejected, even though a start code
        // appears later.
        assertThrows("no start code first", SourceException.class,
                () -> H264Utils.buildAvcDecoderConfig(concat(SPS, new byte[] {0, 0, 0, 1}, PPS)));
    }

    @Test
    public void startCodeBecomesTheNalLength() {
        ByteBuffer frame = ByteBuffer.allocate(1204);
        frame.putInt(0, 1);
        H264Utils.replaceStartCodeWithLength(frame);
        // 1204 bytes minus the four-byte prefix leaves a 1200-byte NAL unit.
        assertEquals(1200, frame.getInt(0));
        H264Utils.replaceStartCodeWithLength(frame); // already a length: unchanged
        assertEquals(1200, frame.getInt(0));
        frame.putInt(0, 0x00000201);
        // This leading value is neither 1 nor the 1200 written before, and it throws instead of
        // being overwritten.
        assertThrows(SourceException.class, () -> H264Utils.replaceStartCodeWithLength(frame));
    }

    /**
     * Joins the parts in order into one array of exactly their total length.
     */
    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }
}
