package com.normelia.fido2sdk.cbor.model;

/**
 * Simple values of major type 7: 20 to 23 are false, true, null and undefined, 24 to 31 are
 * reserved and the rest are unallocated. SpecialReader and SpecialEncoder switch on the ordinals.
 */
public enum SimpleValueType {
    FALSE(20),
    TRUE(21),
    NULL(22),
    UNDEFINED(23),
    RESERVED(24),
    UNALLOCATED(0);

    public final int value;

    SimpleValueType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SimpleValueType ofByte(int b) {
        switch (b & 31) {
            case 20:
                return FALSE;
            case 21:
                return TRUE;
            case 22:
                return NULL;
            case 23:
                return UNDEFINED;
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                return RESERVED;
            default:
                return UNALLOCATED;
        }
    }
}
