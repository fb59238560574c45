/*
 * Writes CBOR major type 7 items: the break code, simple values, and half, single and double
 * precision floats. Each is an initial byte followed by any payload bytes, most significant first.
 * The case is chosen by the ordinal of the item's type; the float cases also check the item's
 * class and throw CborException on a mismatch. Each float width is written through its own
 * encoder, built over the same parent encoder and output stream.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.io.OutputStream;

public class SpecialEncoder extends AbstractCborEncoder<SpecialItem> {
    public final HalfFloatEncoder halfFloatEncoder;
    public final SingleFloatEncoder singleFloatEncoder;
    public final DoubleEncoder doubleEncoder;

    public SpecialEncoder(CborEncoder encoder, OutputStream output) {
        super(encoder, output);
        this.halfFloatEncoder = new HalfFloatEncoder(encoder, output);
        this.singleFloatEncoder = new SingleFloatEncoder(encoder, output);
        this.doubleEncoder = new DoubleEncoder(encoder, output);
    }

    public void encode(SpecialItem item) throws CborException {
        switch (item.type.ordinal()) {
            // Ordinal 6 writes 0xFF, the CBOR break byte.
            case 6:
                writeByte(255);
                return;
            case 0: {
                SimpleValueItem simpleItem = (SimpleValueItem) item;
                // Simple values up to 23 fit in the initial byte's low five bits, so 224 | 20
                // gives 244. Ordinals 0 to 3 take the enum's value, 5 takes the item's own value,
                // and any other writes nothing.
                switch (simpleItem.simpleType.ordinal()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        writeByte(224 | simpleItem.simpleType.getValue());
                        return;
                    case 5:
                        writeByte(224 | simpleItem.simpleValue);
                        return;
                    default:
                        return;
                }
            }
            case 1:
                if (item instanceof SimpleValueItem) {
                    SimpleValueItem simpleItem = (SimpleValueItem) item;
                    // 248 marks a one-byte simple value, which is written in the following byte.
                    writeByte(248);
                    writeByte(simpleItem.simpleValue);
                    return;
                }
                throw new CborException("Wrong data item type");
            case 2:
                if (item instanceof HalfFloatItem) {
                    FloatItem halfFloat = (FloatItem) item;
                    this.halfFloatEncoder.writeByte(249);
                    // floatToIntBits maps every NaN to one canonical pattern, unlike the raw bits
                    // used for single and double. Adding 4096, which is 2^12 or half the weight of
                    // the lowest kept bit once 13 bits are shifted off, rounds to nearest.
                    int floatBits = Float.floatToIntBits(halfFloat.value);
                    // sign bit
                    int halfBits = floatBits >>> 16 & 0x8000;
                    // magnitude rounded to the nearest half-precision value
                    int rounded = floatBits + 4096 & 0x7fffffff;
                    if (rounded >= 1199570944) {
                        if ((floatBits & 0x7fffffff) < 1199570944) {
                            // rounding would overflow: largest finite value
                            halfBits |= 0x7bff;
                        } else {
                            // infinity, keeping the NaN payload
                            halfBits |= 0x7c00;
                            if (rounded >= 2139095040) {
                                halfBits |= (floatBits & 0x7fffff) >>> 13;
                            }
                        }
                    } else if (rounded >= 947912704) {
                        // normal value
                        halfBits |= rounded - 939524096 >>> 13;
                    } else if (rounded >= 855638016) {
                        // subnormal value
                        int exponent = (floatBits & 0x7fffffff) >>> 23;
                        halfBits |= (floatBits & 0x7fffff | 0x800000) + (8388608 >>> exponent - 102) >>> 126 - exponent;
                    }
                    // For 1.0f, floatBits is 1065353216 and rounded is 1065357312. The normal
                    // branch gives (1065357312 - 939524096) >>> 13 = 15360 (0x3C00), written as
                    // 0x3C then 0x00. Values below the subnormal threshold match no branch and
                    // leave only the sign bit, giving a signed zero.
                    this.halfFloatEncoder.writeByte(halfBits >> 8 & 0xff);
                    this.halfFloatEncoder.writeByte(halfBits & 0xff);
                    return;
                }
                throw new CborException("Wrong data item type");
            case 3:
                if (item instanceof SingleFloatItem) {
                    FloatItem singleFloat = (SingleFloatItem) item;
                    this.singleFloatEncoder.writeByte(250);
                    // Raw bits keep any NaN payload as it is; four bytes follow 250, most
                    // significant first.
                    int floatBits = Float.floatToRawIntBits(singleFloat.value);
                    this.singleFloatEncoder.writeByte(floatBits >> 24 & 0xff);
                    this.singleFloatEncoder.writeByte(floatBits >> 16 & 0xff);
                    this.singleFloatEncoder.writeByte(floatBits >> 8 & 0xff);
                    this.singleFloatEncoder.writeByte(floatBits & 0xff);
                    return;
                }
                throw new CborException("Wrong data item type");
            case 4:
                if (item instanceof DoubleItem) {
                    DoubleItem doubleItem = (DoubleItem) item;
                    this.doubleEncoder.writeByte(251);
                    // Eight bytes follow 251, most significant first.
                    long doubleBits = Double.doubleToRawLongBits(doubleItem.value);
                    this.doubleEncoder.writeByte((int) (doubleBits >> 56 & 0xffL));
                    this.doubleEncoder.writeByte((int) (doubleBits >> 48 & 0xffL));
                    this.doubleEncoder.writeByte((int) (doubleBits >> 40 & 0xffL));
                    this.doubleEncoder.writeByte((int) (doubleBits >> 32 & 0xffL));
                    this.doubleEncoder.writeByte((int) (doubleBits >> 24 & 0xffL));
                    this.doubleEncoder.writeByte((int) (doubleBits >> 16 & 0xffL));
                    this.doubleEncoder.writeByte((int) (doubleBits >> 8 & 0xffL));
                    this.doubleEncoder.writeByte((int) (doubleBits & 0xffL));
                    return;
                }
                throw new CborException("Wrong data item type");
            case 5:
                // Ordinal 5 is rejected, and any ordinal not handled here writes nothing.
                throw new CborException("Unallocated special type");
            default:
                return;
        }
    }
}
