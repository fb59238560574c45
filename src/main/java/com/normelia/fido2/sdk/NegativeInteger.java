package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

import java.math.BigInteger;

/**
 * Major type 1. The value is held as the negative number itself, such as -10; the encoder and
 * reader convert to and from the stored -1 - n.
 */
public class NegativeInteger extends DataItem {
    public final BigInteger value;

    public NegativeInteger(long value) {
        this(BigInteger.valueOf(value));
    }

    public NegativeInteger(BigInteger value) {
        super(MajorType.NEGATIVE_INTEGER);
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NegativeInteger && super.equals(o) && this.value.equals(((NegativeInteger)o).value);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.value.hashCode();
    }
}
