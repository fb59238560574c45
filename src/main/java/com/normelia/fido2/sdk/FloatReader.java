package com.normelia.fido2.sdk;

import java.io.InputStream;

/**
 * Supplies the four bytes of a single-precision float; DataItemReader assembles the bits.
 */
public class FloatReader extends CborReader<FloatValue>{

    public FloatReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
    }

}
