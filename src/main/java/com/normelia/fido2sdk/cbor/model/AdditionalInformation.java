package com.normelia.fido2sdk.cbor.model;

/**
 * The low five bits of an initial byte: 0 to 23 hold the argument itself, 24 to 27 say that it
 * follows in 1, 2, 4 or 8 bytes, 28 to 30 are reserved and 31 marks an indefinite length.
 * CborReader switches on the ordinals.
 */
public enum AdditionalInformation {
    DIRECT(0),
    ONE_BYTE(24),
    TWO_BYTES(25),
    FOUR_BYTES(26),
    EIGHT_BYTES(27),
    RESERVED(28),
    INDEFINITE(31);

    public final int value;

    AdditionalInformation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AdditionalInformation ofByte(int b) {
        switch (b & 31) {
            case 24:
                return ONE_BYTE;
            case 25:
                return TWO_BYTES;
            case 26:
                return FOUR_BYTES;
            case 27:
                return EIGHT_BYTES;
            case 28:
            case 29:
            case 30:
                return RESERVED;
            case 31:
                return INDEFINITE;
            default:
                return DIRECT;
        }
    }
}
