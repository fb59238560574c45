/*
 * Encodes CBOR text strings as UTF-8, with a length head that counts bytes, not characters.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringEncoder extends AbstractCborEncoder<TextItem> {
    public static final Charset charset = Charset.forName("UTF8");

    public StringEncoder(CborEncoder encoder, OutputStream output) {
        super(encoder, output);
    }

    public void encode(TextItem s) throws CborException {
        String value = s.value;
        if (s.indefinite) {
            // In indefinite form, the whole value is re-encoded once as a new TextItem after the
            // header; a null value adds nothing after it.
            writeIndefiniteHeader(MajorType.UNICODE_STRING);
            if (value != null) {
                encode(new TextItem(value));
            }
        } else if (value == null) {
            // A null definite string becomes the CBOR null simple value through the parent
            // encoder.
            this.encoder.encode(SimpleValueItem.NULL);
        } else {
            byte[] data = value.getBytes(charset);
            // The length is the UTF-8 byte count, so "é" is one char but has length 2.
            writeTypeAndLength(MajorType.UNICODE_STRING, data.length);
            writeBytes(data);
        }
    }
}
