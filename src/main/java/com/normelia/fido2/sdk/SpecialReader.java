/*
 * Decodes CBOR special items (simple values, half, single and double precision floats, and the
 * break marker), choosing the case from the initial byte through the SpecialType and
 * SimpleValueType ordinals. Three sub-readers are built over the same decoder and stream and
 * supply the float bytes. As a result, every read advances the one shared stream in sequence.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.SimpleValueType;
import com.normelia.fido2sdk.cbor.model.SpecialType;

import java.io.InputStream;

public class SpecialReader extends CborReader<SpecialItem> {

    public final HalfFloatReader halfReader;
    public final DoubleReader doubleReader;
    public final SingleFloatReader floatReader;

    public SpecialReader(CborDecoder decoder, InputStream stream) {
        super(decoder, stream);
        halfReader = new HalfFloatReader(decoder, stream);
        floatReader = new SingleFloatReader(decoder, stream);
        doubleReader = new DoubleReader(decoder, stream);
    }

    public SpecialItem readItem(int initialByte) throws CborException {
        // The case labels are ordinal positions in SpecialType, so reordering that enum changes
        // which branch runs; ordinal 5 and any unlisted ordinal throw.
        switch (SpecialType.ofByte(initialByte).ordinal()) {
            case 0: {
                // Ordinals 0 to 3 return shared constant items instead of new objects; ordinal 4
                // and any ordinal above 5 throw.
                switch (SimpleValueType.ofByte(initialByte).ordinal()) {
                    case 0:
                        return SimpleValueItem.FALSE;
                    case 1:
                        return SimpleValueItem.TRUE;
                    case 2:
                        return SimpleValueItem.NULL;
                    case 3:
                        return SimpleValueItem.UNDEFINED;
                    case 5:
                        // value held in the low five bits of the initial byte
                        return new SimpleValueItem(initialByte & 0x1f);
                    default:
                        throw new CborException("Not implemented");
                }
            }
            case 1:
                // value held in the following byte
                return new SimpleValueItem(readByte());
            case 2: {
                // half precision: 1 sign bit, 5 exponent bits, 10 fraction bits
                int bits = halfReader.readByte() << 8 | halfReader.readByte();
                int sign = (bits & 0x8000) >> 15;
                int exponent = (bits & 0x7c00) >> 10;
                int fraction = bits & 0x3ff;
                float half;
                // Exponent 0 is the subnormal range, with no implicit leading 1 and a fixed scale
                // of 2^-14. For example, fraction 1 gives 2^-24.
                if (exponent == 0) {
                    double signum = sign != 0 ? -1 : 1;
                    half = (float) (fraction / Math.pow(2.0, 10.0) * (Math.pow(2.0, -14.0) * signum));
                } else if (exponent == 31) {
                    half = fraction != 0 ? Float.NaN : (sign != 0 ? -1 : 1) * Float.POSITIVE_INFINITY;
                } else {
                    double signum = sign != 0 ? -1 : 1;
                    half = (float) ((fraction / Math.pow(2.0, 10.0) + 1.0) * (Math.pow(2.0, exponent - 15) * signum));
                }
                return new HalfFloatItem(half);
            }
            case 3: {
                int bits = 0;
                for (int k = 0; k < 4; k++) {
                    // Four bytes are assembled high byte first, each masked to 0..255 so that a
                    // negative byte cannot set the upper bits; the result is then reinterpreted as
                    // an IEEE 754 single.
                    bits = bits << 8 | floatReader.readByte() & 0xff;
                }
                return new SingleFloatItem(Float.intBitsToFloat(bits));
            }
            case 4: {
                long bits = 0;
                for (int k = 0; k < 8; k++) {
                    // The same assembly over eight bytes into a long, reinterpreted as an IEEE 754
                    // double.
                    bits = bits << 8 | doubleReader.readByte() & 0xff;
                }
                return new DoubleItem(Double.longBitsToDouble(bits));
            }
            case 6:
                return SpecialItem.BREAK;
            default:
                throw new CborException("Not implemented");
        }
    }

}
