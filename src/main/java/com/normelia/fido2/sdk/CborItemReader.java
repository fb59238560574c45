package com.normelia.fido2.sdk;

import java.io.InputStream;

/**
 * Adds nothing to CborReader; reads from the given decoder context and stream.
 */
public class CborItemReader extends CborReader<ArrayItem> {
    public CborItemReader(CborDecoder context, InputStream stream) {
        super(context, stream);
    }
}
