/*
 * Encodes an unsigned item by handing its value, under the unsigned integer major type, to the
 * inherited writeBigInteger.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.OutputStream;

public class UnsignedIntEncoder extends AbstractCborEncoder<UnsignedItem> {

    public UnsignedIntEncoder(CborEncoder encoder, OutputStream output) {
        super(encoder, output);
    }

    public void encode(UnsignedItem unsignedItem) throws CborException {
        writeBigInteger(MajorType.UNSIGNED_INTEGER, unsignedItem.value);
    }

}
