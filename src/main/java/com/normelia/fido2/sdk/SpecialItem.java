package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;
import com.normelia.fido2sdk.cbor.model.SpecialType;

/**
 * Major type 7 item; type tells simple values, floats and the break apart. BREAK is the 0xFF
 * marker that ends an indefinite-length item.
 */
public class SpecialItem extends DataItem {
    public static final SpecialItem BREAK = new SpecialItem(SpecialType.BREAK);

    public final SpecialType type;

    public SpecialItem(SpecialType type) {
        super(MajorType.SPECIAL);
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpecialItem && super.equals(o) && this.type == ((SpecialItem)o).type;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.type.hashCode();
    }
}
