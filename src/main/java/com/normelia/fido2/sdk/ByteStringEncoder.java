/*
 * Writes a byte string item as a header followed by its raw bytes.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.OutputStream;

public class ByteStringEncoder extends AbstractCborEncoder<ByteStringItem> {
   public ByteStringEncoder(CborEncoder encoder, OutputStream output) {
      super(encoder,output);    
   }

   public void writeByteString(ByteStringItem byteString) throws CborException {
      byte[] bytes = byteString.getBytes();
      // For an indefinite item, the bytes go into a new ByteStringItem that is passed back into
      // writeByteString after the header; null bytes add nothing after the header.
      if (byteString.indefinite) {
         this.writeIndefiniteHeader(MajorType.BYTE_STRING);
         if (bytes != null) {
            this.writeByteString(new ByteStringItem(bytes));
         }

      } else if (bytes == null) {
         this.encoder.encode(SimpleValueItem.NULL);
      } else {
         this.writeTypeAndLength(MajorType.BYTE_STRING, bytes.length);
         this.writeBytes(bytes);
      }
   }
}
