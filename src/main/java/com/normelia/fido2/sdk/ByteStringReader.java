package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.io.InputStream;

public class ByteStringReader extends CborReader<TagItem> {

    public ByteStringReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
    }

    /**
     * The argument selected by info is read as a long and wrapped in a TagItem.
     */
    public TagItem readByteString(int info) throws CborException {
        return new TagItem(readLong(info));
    }

}
