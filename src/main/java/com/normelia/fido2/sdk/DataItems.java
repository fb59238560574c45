package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.SimpleValueType;
import com.normelia.fido2sdk.cbor.model.SpecialType;

/**
 * Simple values. Values up to 23 sit in the initial byte, larger ones in the byte after 0xF8.
 */
public class DataItems extends BreakMarker {
    public static final DataItems FALSE = new DataItems(SimpleValueType.FALSE);
    public static final DataItems TRUE = new DataItems(SimpleValueType.TRUE);
    public static final DataItems NULL = new DataItems(SimpleValueType.NULL);
    public static final DataItems UNDEFINED = new DataItems(SimpleValueType.UNDEFINED);

    public final SimpleValueType simpleType;
    public final int simpleValue;

    private DataItems(SimpleValueType simpleType) {
        super(SpecialType.SIMPLE_VALUE);
        this.simpleType = simpleType;
        this.simpleValue = simpleType.getValue();
    }

    public DataItems(int simpleValue) {
        super(simpleValue <= 23 ? SpecialType.SIMPLE_VALUE : SpecialType.SIMPLE_VALUE_NEXT_BYTE);
        this.simpleType = simpleValue <= 31 ? SimpleValueType.ofByte(simpleValue) : SimpleValueType.UNALLOCATED;
        this.simpleValue = simpleValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataItems && super.equals(o) && this.simpleValue == ((DataItems)o).simpleValue;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.simpleValue;
    }
}
