/*
 * Holds an RSA public key and serialises it to CBOR by filling a map with the COSE labels and
 * running it through a CborEncoder into a byte array. equals compares modulus, exponent and
 * algorithm, and toString shows the algorithm with the modulus and exponent in hex.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.parameter.Algorithm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * COSE key map for an RSA public key. Label 1 holds the key type, 3 the algorithm, -1 the
 * modulus and -2 the exponent.
 */
public class CoseRsaKey extends CredentialParameter {
    public byte[] modulus = null;
    public byte[] exponent = null;

    /**
     * A new key starts with Algorithm.UNDEFINED and a null modulus and exponent until the caller
     * sets them.
     */
    public CoseRsaKey() {
        algorithm = Algorithm.UNDEFINED;
    }

    @Override
    public boolean equals(Object o) {
        try {
            if (o instanceof CoseRsaKey) {
                CoseRsaKey key = (CoseRsaKey) o;
                // Arrays.equals compares content and treats two null arrays as equal, so two newly
                // built keys compare equal.
                return Arrays.equals(modulus, key.modulus)
                        && Arrays.equals(exponent, key.exponent)
                        && algorithm == key.algorithm;
            }
        } catch (NullPointerException npe) {
            return false;
        }
        return false;
    }

    @Override
    public byte[] encode() throws CborException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The map sits inside a CborArrayRoot, and each item of holder.value is encoded in turn,
        // so the result is the CBOR bytes of those items back to back.
        CborArrayRoot rootItem = new CborArrayRoot();
        MapItem mapItem = new MapItem();
        rootItem.items.add(mapItem);

        ChainedHolder<CborArrayRoot> holder = new ChainedHolder<>(
                rootItem,
                mapItem);

        holder.map.put(new UnsignedItem(1L), new UnsignedItem(keyType));
        holder.map.put(new UnsignedItem(3L), new NegativeInteger(algorithm.encodeToInt()));
        holder.map.put(new NegativeInteger(-1L), new ByteStringItem(modulus));
        holder.map.put(new NegativeInteger(-2L), new ByteStringItem(exponent));

        CborEncoder encoder = new CborEncoder(bos);
        for (DataItem item : holder.value.items) {
            encoder.encode(item);
        }
        return bos.toByteArray();
    }

    @Override
    public String toString() {
        return "alg:" + algorithm.toString() + " n:" + toHex(modulus) + " e:" + toHex(exponent);
    }

    /**
     * Writes two uppercase digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF". Null
     * gives "", as ByteUtils.toHex does.
     */
    public final String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask turns a negative byte into 0..255; without it, a byte of -1 would give an
            // index outside the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
