/*
 * Writes only a CBOR tag head, with the tag number as its argument; the tagged item itself is not
 * written here.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.OutputStream;

public class TagEncoder extends AbstractCborEncoder<TagItem> {
    public TagEncoder(CborEncoder encoder, OutputStream output) {
        super(encoder, output);
    }

    public void encode(TagItem tagItem) throws CborException {
        writeTypeAndLength(MajorType.TAG, tagItem.tag);
    }
}
