package com.normelia.fido2.sdk;

import java.io.OutputStream;

/**
 * Writes nothing itself; it only fixes the type parameter to CborKey.
 */
public class FloatEncoder extends AbstractCborEncoder<CborKey> {
   public FloatEncoder(CborEncoder encoder, OutputStream output) {
      super(encoder, output);
   }
}
