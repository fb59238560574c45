/*
 * CBOR reader specialised to DoubleItem values; it hands its parent decoder and input stream
 * unchanged to CborReader.
 */
package com.normelia.fido2.sdk;

import java.io.InputStream;

public class DoubleReader extends CborReader<DoubleItem> {

    public DoubleReader(CborDecoder parent, InputStream in) {
        super(parent, in);
    }
}
