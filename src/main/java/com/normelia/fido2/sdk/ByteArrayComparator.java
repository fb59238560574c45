/*
 * Orders byte arrays with the shorter first, then by the first differing byte compared as signed
 * Java bytes, so {(byte)0x80} sorts before {0x01}. Equal length and equal content give 0.
 */
package com.normelia.fido2.sdk;

import java.util.Comparator;

public class ByteArrayComparator implements Comparator<byte[]> {
    @Override
    public int compare(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length < bytes2.length) {
            return -1;
        } else if (bytes1.length > bytes2.length) {
            return 1;
        } else {
            for (int i = 0; i < bytes1.length; i++) {
                if (bytes1[i] < bytes2[i]) {
                    return -1;
                }
                if (bytes1[i] > bytes2[i]) {
                    return 1;
                }
            }
        }
        return 0;
    }
}
