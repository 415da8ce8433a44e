/*
 * Computes a 16-bit CRC over a byte array and formats bytes as uppercase hexadecimal, optionally
 * separated by a delimiter.
 */
package com.telvilix.util;

import android.text.TextUtils;

import java.nio.ByteBuffer;

public class RawDataUtils {

    private static final int POLY = 0x1021; /* 0001 0000 0010 0001  = 0x1021   x^16 + x^12 + x^5 + 1 */
    private static final int TOP_BIT_MASK = 0x8000; /* 1000 0000 0000 0000 */
    private static final int CRC_MASK = 0xFFFF;

    /**
     * Bit-by-bit CRC-16 with that polynomial and a start value of 0, returned as two bytes, high
     * byte first.
     */
    public static byte[] calculateCrc(byte[] msg) {
        int crc = 0x00;
        for (byte x : msg) {
            // Sign extension of negative bytes only sets bits above 15, which the final short cast
            // drops.
            crc ^= (short) x << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & TOP_BIT_MASK) == TOP_BIT_MASK) {
                    crc = (crc << 1) ^ POLY;
                } else {
                    crc = crc << 1;
                }
            }
        }

        final ByteBuffer buffer = ByteBuffer.allocate(2);
        // Left shifts let bits pile up above bit 15; the short cast keeps only the low 16, and
        // ByteBuffer writes them big-endian.
        buffer.putShort((short) crc);
        return buffer.array();
    }

    public static String toHexString(byte[] in) {
        return toHexString(in, null);
    }

    /**
     * The delimiter goes only between bytes; {0x0A, 0xFF} with ":" gives "0A:FF", and %02X prints
     * negative bytes as unsigned.
     */
    public static String toHexString(byte[] in, String delim) {
        StringBuilder sb = new StringBuilder(in.length);
        for (byte b : in) {
            if (!TextUtils.isEmpty(delim) && sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
