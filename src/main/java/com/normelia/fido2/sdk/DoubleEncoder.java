/*
 * Adds no methods of its own; it only fixes the base encoder's type parameter to DoubleItem.
 */
package com.normelia.fido2.sdk;

import java.io.OutputStream;

public class DoubleEncoder extends AbstractCborEncoder<DoubleItem> {
   public DoubleEncoder(CborEncoder encoder, OutputStream output) {
      super(encoder, output);
   }
}
