/*
 * Encodes an array item: the header first, then each element in list order through the shared
 * encoder, so a nested item of any type reaches its own encoder.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.OutputStream;
import java.util.List;

public class ArrayEncoder extends AbstractCborEncoder<ArrayItem> {
   public ArrayEncoder(CborEncoder encoder, OutputStream output) {
      super(encoder, output);
   }

   public void writeArray(ArrayItem arrayItem) throws CborException {
      List<DataItem> items = arrayItem.items;
      // An indefinite array carries no count in its header.
      if (arrayItem.indefinite) {
         this.writeIndefiniteHeader(MajorType.ARRAY);
      } else {
         this.writeTypeAndLength(MajorType.ARRAY, items.size());
      }

      for (DataItem item : items) {
         this.encoder.encode(item);
      }

   }
}
