/*
 * Models a CBOR simple value. The shared constants cover false, true, null and undefined, while
 * the int constructor classifies any other value by range. SpecialEncoder then writes one byte or
 * two bytes, depending on the special type chosen here.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.SimpleValueType;
import com.normelia.fido2sdk.cbor.model.SpecialType;

/**
 * Simple values. Values up to 23 sit in the initial byte, larger ones in the byte after 0xF8.
 */
public class SimpleValueItem extends SpecialItem {
    public static final SimpleValueItem FALSE = new SimpleValueItem(SimpleValueType.FALSE);
    public static final SimpleValueItem TRUE = new SimpleValueItem(SimpleValueType.TRUE);
    public static final SimpleValueItem NULL = new SimpleValueItem(SimpleValueType.NULL);
    public static final SimpleValueItem UNDEFINED = new SimpleValueItem(SimpleValueType.UNDEFINED);

    public final SimpleValueType simpleType;
    public final int simpleValue;

    private SimpleValueItem(SimpleValueType simpleType) {
        super(SpecialType.SIMPLE_VALUE);
        this.simpleType = simpleType;
        this.simpleValue = simpleType.getValue();
    }

    /**
     * Example: 20 gives SIMPLE_VALUE with FALSE, 28 gives SIMPLE_VALUE_NEXT_BYTE with RESERVED,
     * and 100 gives SIMPLE_VALUE_NEXT_BYTE with UNALLOCATED.
     */
    public SimpleValueItem(int simpleValue) {
        super(simpleValue <= 23 ? SpecialType.SIMPLE_VALUE : SpecialType.SIMPLE_VALUE_NEXT_BYTE);
        this.simpleType = simpleValue <= 31 ? SimpleValueType.ofByte(simpleValue) : SimpleValueType.UNALLOCATED;
        this.simpleValue = simpleValue;
    }

    @Override
    public boolean equals(Object o) {
        // simpleType is not compared; only the special type checked by SpecialItem and the numeric
        // value are.
        return o instanceof SimpleValueItem && super.equals(o) && this.simpleValue == ((SimpleValueItem)o).simpleValue;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.simpleValue;
    }
}
