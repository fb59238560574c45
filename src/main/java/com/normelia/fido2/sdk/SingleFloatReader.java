package com.normelia.fido2.sdk;

import java.io.InputStream;

/**
 * Supplies the four bytes of a single-precision float; SpecialReader assembles the bits.
 */
public class SingleFloatReader extends CborReader<SingleFloatItem>{

    public SingleFloatReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
    }

}
