/*
 * Base for the per-type CBOR encoders: it writes item headers and raw bytes to a shared
 * OutputStream and hands nested items back to the shared CborEncoder. A header byte holds the
 * major type in its top three bits and the additional information in its low five. A subclass
 * first writes a header with writeTypeAndLength or writeIndefiniteHeader, then the payload with
 * writeByte, writeBytes or encoder.encode. Each IOException from the stream is rethrown as
 * CborException.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.AdditionalInformation;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public abstract class AbstractCborEncoder<T> {
   /**
    * Receives nested items, such as the tag and byte string from writeBigInteger or the elements
    * of an array, so each goes to the encoder for its own type.
    */
   public final CborEncoder encoder;
   public final OutputStream output;

   public AbstractCborEncoder(CborEncoder encoder, OutputStream output) {
      this.encoder = encoder;
      this.output = output;
   }

   /**
    * Writes a single byte with no length: the major type with the indefinite marker in the low
    * five bits.
    */
   public void writeIndefiniteHeader(MajorType majorType) throws CborException {
      int ib = majorType.getValue() << 5 | AdditionalInformation.INDEFINITE.getValue();
      try {
         this.output.write(ib);
      } catch (IOException e) {
         throw new CborException(e);
      }
   }

   /**
    * Uses the shortest form that holds length: values up to 23 sit in the header byte itself, and
    * larger ones follow the header as 1, 2, 4 or 8 big-endian bytes. For example 300 exceeds 255
    * but not 65535, so it writes the TWO_BYTES header, then 300 >> 8 = 1 and 300 & 255 = 44.
    */
   public void writeTypeAndLength(MajorType majorType, long length) throws CborException {
      int type = majorType.getValue() << 5;
      if (length <= 23L) {
         this.writeByte((int)(type | length));
      } else if (length <= 255L) {
         this.writeByte(type | AdditionalInformation.ONE_BYTE.getValue());
         this.writeByte((int)length);
      } else if (length <= 65535L) {
         this.writeByte(type | AdditionalInformation.TWO_BYTES.getValue());
         this.writeByte((int)(length >> 8));
         this.writeByte((int)(length & 255L));
      } else if (length <= 4294967295L) {
         this.writeByte(type | AdditionalInformation.FOUR_BYTES.getValue());
         this.writeByte((int)(length >> 24 & 255L));
         this.writeByte((int)(length >> 16 & 255L));
         this.writeByte((int)(length >> 8 & 255L));
         this.writeByte((int)(length & 255L));
      } else {
         this.writeByte(type | AdditionalInformation.EIGHT_BYTES.getValue());
         this.writeByte((int)(length >> 56 & 255L));
         this.writeByte((int)(length >> 48 & 255L));
         this.writeByte((int)(length >> 40 & 255L));
         this.writeByte((int)(length >> 32 & 255L));
         this.writeByte((int)(length >> 24 & 255L));
         this.writeByte((int)(length >> 16 & 255L));
         this.writeByte((int)(length >> 8 & 255L));
         this.writeByte((int)(length & 255L));
      }

   }

   /**
    * Uses the same size ladder as writeTypeAndLength, but for unbounded values, and compareTo ==
    * -1 means strictly less than. A value of 2^64 or more becomes a tag (3 when majorType is
    * NEGATIVE_INTEGER, else 2), then a byte string of value.toByteArray(), both written through
    * encoder.
    */
   public void writeBigInteger(MajorType majorType, BigInteger value) throws CborException {
      boolean isBignumTag = majorType == MajorType.NEGATIVE_INTEGER;
      int type = majorType.getValue() << 5;
      if (value.compareTo(BigInteger.valueOf(24L)) == -1) {
         this.writeByte(type | value.intValue());
      } else if (value.compareTo(BigInteger.valueOf(256L)) == -1) {
         this.writeByte(type | AdditionalInformation.ONE_BYTE.getValue());
         this.writeByte(value.intValue());
      } else if (value.compareTo(BigInteger.valueOf(65536L)) == -1) {
         this.writeByte(type | AdditionalInformation.TWO_BYTES.getValue());
         long intValue = value.longValue();
         this.writeByte((int)(intValue >> 8));
         this.writeByte((int)(intValue & 255L));
      } else if (value.compareTo(BigInteger.valueOf(4294967296L)) == -1) {
         this.writeByte(type | AdditionalInformation.FOUR_BYTES.getValue());
         long intValue = value.longValue();
         this.writeByte((int)(intValue >> 24 & 255L));
         this.writeByte((int)(intValue >> 16 & 255L));
         this.writeByte((int)(intValue >> 8 & 255L));
         this.writeByte((int)(intValue & 255L));
      } else if (value.compareTo(new BigInteger("18446744073709551616")) == -1) {
         this.writeByte(type | AdditionalInformation.EIGHT_BYTES.getValue());
         // A long cannot hold values of 2^63 and up, so this branch shifts and masks the
         // BigInteger itself, most significant byte first.
         BigInteger mask = BigInteger.valueOf(255L);
         this.writeByte(value.shiftRight(56).and(mask).intValue());
         this.writeByte(value.shiftRight(48).and(mask).intValue());
         this.writeByte(value.shiftRight(40).and(mask).intValue());
         this.writeByte(value.shiftRight(32).and(mask).intValue());
         this.writeByte(value.shiftRight(24).and(mask).intValue());
         this.writeByte(value.shiftRight(16).and(mask).intValue());
         this.writeByte(value.shiftRight(8).and(mask).intValue());
         this.writeByte(value.and(mask).intValue());
      } else {
         if (isBignumTag) {
            this.encoder.encode(new TagItem(3L));
         } else {
            this.encoder.encode(new TagItem(2L));
         }

         this.encoder.encode(new ByteStringItem(value.toByteArray()));
      }

   }

   /**
    * OutputStream.write(int) keeps only the low eight bits of b.
    */
   public void writeByte(int b) throws CborException {
      try {
         this.output.write(b);
      } catch (IOException e) {
         throw new CborException(e);
      }
   }

   public void writeBytes(byte[] bytes) throws CborException {
      try {
         this.output.write(bytes);
      } catch (IOException e) {
         throw new CborException(e);
      }
   }
}
