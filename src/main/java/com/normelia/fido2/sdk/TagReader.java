/*
 * Reads a CBOR tag number with readLong on the additional info and wraps it in a TagItem; this
 * reader does not consume the tagged content.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.io.InputStream;

public class TagReader extends CborReader<TagItem> {

    public TagReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
    }

    public TagItem readTag(int info) throws CborException {
        return new TagItem(readLong(info));
    }

}
