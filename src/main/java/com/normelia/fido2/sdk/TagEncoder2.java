package com.normelia.fido2.sdk;

import java.io.OutputStream;

/**
 * Writes nothing itself; it only fixes the type parameter to DoubleItem.
 */
public class TagEncoder2 extends AbstractCborEncoder<DoubleItem> {
   public TagEncoder2(CborEncoder encoder, OutputStream output) {
      super(encoder, output);
   }
}
