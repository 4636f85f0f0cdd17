package com.pelriro.deepsdk.common;

public class Utils {
    /**
     * The int's four bytes, low byte first; 16-bit fields keep the first two.
     */
    public static byte[] intToBytes(int value) {
        // For example, 0x12345678 gives 78 56 34 12.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Reads back an unsigned 16-bit value written low byte first.
     */
    public static int bytesToInt(byte low, byte high) {
        // Masking stops sign extension: bytes 0xFF, 0xFF give 65535, not -1.
        return (low & 0xFF) | ((high & 0xFF) << 8);
    }
}
