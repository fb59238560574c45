/*
 * Static byte helpers for URL-safe unpadded base64, uppercase hex, big-endian int reading and
 * array concatenation.
 */
package com.normelia.fido2.sdk;

import android.util.Base64;

public class ByteUtils {
    /**
     * Decode base64 byte
     */
    public static byte[] decodeBase64(String src) {
        // Null in gives null out, and malformed text makes Base64.decode throw
        // IllegalArgumentException.
        if (src == null) {
            return null;
        }
        return Base64.decode(src, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Encode bytes to base64 string
     */
    public static String encodeBase64(byte[] src) {
        // Unlike decoding, a null input gives an empty string rather than null.
        if (src == null) {
            return "";
        }
        return Base64.encodeToString(src, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Convert bytes to hex string
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking before the shift avoids sign extension, so byte -1 gives "FF" and 0x3A gives
            // "3A".
            sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
            sb.append("0123456789ABCDEF".charAt((b & 0x0F)));
        }

        return sb.toString();
    }

    /**
     * Convert bytes to int
     */
    public static int bytesToInt(byte[] b) {
        // Only exactly four bytes are read, most significant first, so {0,0,1,2} gives 258. Four
        // 0xFF bytes also yield -1.
        if (b == null || b.length != 4) {
            return -1;
        }
        return   b[3] & 0xff
                | (b[2] & 0xff) << 8
                | (b[1] & 0xff) << 16
                | (b[0] & 0xff) << 24;
    }

    /**
     * Copies the arrays in argument order into one new array; a null element throws
     * NullPointerException.
     */
    public static byte[] concat(byte[]... arrays) {
        int size = 0;
        for (byte[] a : arrays) {
            size += a.length;
        }

        byte[] res = new byte[size];
        int destPos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, res, destPos, a.length);
            destPos += a.length;
        }

        return res;
    }
}
