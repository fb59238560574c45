package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

import java.math.BigInteger;

/**
 * Major type 0. The value is a BigInteger so that the whole range up to 2^64 - 1 fits.
 */
public class UnsignedItem extends DataItem {
    public final BigInteger value;

    public UnsignedItem(long value) {
        this(BigInteger.valueOf(value));
    }

    public UnsignedItem(BigInteger value) {
        super(MajorType.UNSIGNED_INTEGER);
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedItem && super.equals(o) && this.value.equals(((UnsignedItem)o).value);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.value.hashCode();
    }
}
