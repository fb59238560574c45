/*
 * Holds an elliptic-curve COSE public key (curve plus x and y coordinates) and writes it as a
 * five-entry CBOR map. Equality compares the coordinates, curve and algorithm, but not the key
 * type.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.parameter.Algorithm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * COSE key map for an elliptic-curve public key. Label 1 holds the key type, 3 the algorithm,
 * -1 the curve, -2 the x coordinate and -3 the y coordinate.
 */
public class CoseEc2Key extends CredentialParameter {
    public int curve;
    public byte[] xCoordinate = null;
    public byte[] yCoordinate = null;

    public CoseEc2Key() {
        // The algorithm stays UNDEFINED until a value is assigned.
        algorithm = Algorithm.UNDEFINED;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CoseEc2Key) {
            CoseEc2Key key = (CoseEc2Key) o;
            // Arrays.equals treats two null coordinates as equal, so keys whose coordinates are
            // unset compare equal when curve and algorithm match.
            return Arrays.equals(xCoordinate, key.xCoordinate)
                    && Arrays.equals(yCoordinate, key.yCoordinate)
                    && curve == key.curve
                    && algorithm == key.algorithm;
        }
        return false;
    }

    @Override
    public byte[] encode() throws CborException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Entries are put in the fixed order 1, 3, -1, -2, -3, and MapItem keeps that insertion
        // order in keys.
        MapItem mapItem = new MapItem()
                .put(new UnsignedItem(1L), new UnsignedItem(keyType))
                .put(new UnsignedItem(3L), new NegativeInteger(algorithm.encodeToInt()))
                .put(new NegativeInteger(-1L), new UnsignedItem(curve))
                .put(new NegativeInteger(-2L), new ByteStringItem(xCoordinate))
                .put(new NegativeInteger(-3L), new ByteStringItem(yCoordinate));
        new CborEncoder(bos).encode(mapItem);
        return bos.toByteArray();
    }
}
