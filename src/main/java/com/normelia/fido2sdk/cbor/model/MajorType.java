package com.normelia.fido2sdk.cbor.model;

/**
 * The eight CBOR major types, held in the top three bits of an initial byte. INVALID comes first,
 * so each real type's ordinal is its value plus one; the encoder and decoder switch on ordinals.
 */
public enum MajorType {
    INVALID(-1),
    UNSIGNED_INTEGER(0),
    NEGATIVE_INTEGER(1),
    BYTE_STRING(2),
    UNICODE_STRING(3),
    ARRAY(4),
    MAP(5),
    TAG(6),
    SPECIAL(7);

    public final int value;

    MajorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The top three bits of the initial byte select the type, so 0x83 gives ARRAY.
     */
    public static MajorType ofByte(int b) {
        switch ((b & 0xff) >> 5) {
            case 0:
                return UNSIGNED_INTEGER;
            case 1:
                return NEGATIVE_INTEGER;
            case 2:
                return BYTE_STRING;
            case 3:
                return UNICODE_STRING;
            case 4:
                return ARRAY;
            case 5:
                return MAP;
            case 6:
                return TAG;
            case 7:
                return SPECIAL;
            default:
                return INVALID;
        }
    }
}
