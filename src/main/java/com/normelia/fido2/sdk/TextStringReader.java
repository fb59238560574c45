/*
 * Binds a text-string reader to a decoder and stream and exposes a shared UTF-8 Charset constant.
 */
package com.normelia.fido2.sdk;

import java.io.InputStream;
import java.nio.charset.Charset;

public class TextStringReader extends CborReader<TextItem> {

    public static final Charset UTF8 = Charset.forName("UTF8");

    public TextStringReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
    }


}
