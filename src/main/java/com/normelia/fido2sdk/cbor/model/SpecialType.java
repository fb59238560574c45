package com.normelia.fido2sdk.cbor.model;

/**
 * What a major type 7 initial byte holds, chosen by its low five bits. SpecialReader and
 * SpecialEncoder switch on the ordinals.
 */
public enum SpecialType {
    SIMPLE_VALUE,
    SIMPLE_VALUE_NEXT_BYTE,
    IEEE_754_HALF_PRECISION_FLOAT,
    IEEE_754_SINGLE_PRECISION_FLOAT,
    IEEE_754_DOUBLE_PRECISION_FLOAT,
    UNALLOCATED,
    BREAK;

    /**
     * 0xF8 gives SIMPLE_VALUE_NEXT_BYTE, 0xF9 to 0xFB the floats, 0xFC to 0xFE UNALLOCATED and 0xFF
     * BREAK; 0xE0 to 0xF7 hold the simple value in the initial byte.
     */
    public static SpecialType ofByte(int b) {
        switch (b & 31) {
            case 24:
                return SIMPLE_VALUE_NEXT_BYTE;
            case 25:
                return IEEE_754_HALF_PRECISION_FLOAT;
            case 26:
                return IEEE_754_SINGLE_PRECISION_FLOAT;
            case 27:
                return IEEE_754_DOUBLE_PRECISION_FLOAT;
            case 28:
            case 29:
            case 30:
                return UNALLOCATED;
            case 31:
                return BREAK;
            default:
                return SIMPLE_VALUE;
        }
    }
}
