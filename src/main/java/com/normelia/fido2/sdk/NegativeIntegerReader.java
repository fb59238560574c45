package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.io.InputStream;
import java.math.BigInteger;

/**
 * Reads a negative integer: the value is minus one minus the encoded
 * unsigned argument.
 */
public class NegativeIntegerReader extends CborReader<NegativeInteger> {

    public static final BigInteger MINUS_ONE = BigInteger.valueOf(-1);

    public NegativeIntegerReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
    }

    public NegativeInteger readNegative(int additionalInfo) throws CborException {
        BigInteger n = readBigInteger(additionalInfo);
        // CBOR major type 1 stores n and means -1 - n, so n = 0 reads as -1 and n = 9 as -10.
        return new NegativeInteger(MINUS_ONE.subtract(n));
    }

}
