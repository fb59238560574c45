/*
 * Binds a byte-string reader to its parent decoder and input stream; all reading behaviour comes
 * from the CborReader base.
 */
package com.normelia.fido2.sdk;

import java.io.InputStream;

public class ByteStringReader extends CborReader<ByteStringItem> {
    public ByteStringReader(CborDecoder parent, InputStream in){
        super(parent, in);
    }
}
