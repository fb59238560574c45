/*
 * Reads CBOR arrays from a stream by binding the generic reader to ArrayItem.
 */
package com.normelia.fido2.sdk;

import java.io.InputStream;

public class ArrayReader extends CborReader<ArrayItem> {
    public ArrayReader(CborDecoder context, InputStream stream) {
        super(context, stream);
    }
}
