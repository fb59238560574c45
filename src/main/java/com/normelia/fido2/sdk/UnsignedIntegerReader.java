/*
 * Reads an unsigned integer argument through the base readBigInteger, driven by the additional
 * info, and wraps it in an UnsignedItem. NegativeIntegerReader uses the same base call and then
 * subtracts the result from minus one.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.io.InputStream;

public class UnsignedIntegerReader extends CborReader<UnsignedItem> {

    public UnsignedIntegerReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
    }

    public UnsignedItem readUnsigned(int additionalInfo) throws CborException {
        return new UnsignedItem(readBigInteger(additionalInfo));
    }

}
