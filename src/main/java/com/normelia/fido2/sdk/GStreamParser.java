package com.normelia.fido2.sdk;

import java.io.InputStream;

/**
 * CborReader typed for ByteStringItem; it adds no behaviour of its own.
 */
public class GStreamParser extends CborReader<ByteStringItem> {
    public GStreamParser(CborDecoder parent, InputStream in){
        super(parent, in);
    }
}
