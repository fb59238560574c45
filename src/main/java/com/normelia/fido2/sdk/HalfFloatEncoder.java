package com.normelia.fido2.sdk;

import java.io.OutputStream;

/**
 * Writes nothing itself; it only fixes the type parameter to HalfFloatItem.
 */
public class HalfFloatEncoder extends AbstractCborEncoder<HalfFloatItem> {
   public HalfFloatEncoder(CborEncoder encoder, OutputStream output) {
      super(encoder, output);
   }
}
