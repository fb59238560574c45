package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.SpecialType;

/**
 * A double-precision float (0xFB and eight bytes).
 */
public class DoubleItem extends SpecialItem {
    public final double value;

    public DoubleItem(double value) {
        super(SpecialType.IEEE_754_DOUBLE_PRECISION_FLOAT);
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Compared with ==, as FloatItem does, so a NaN value never equals any item.
        return o instanceof DoubleItem && super.equals(o) && this.value == ((DoubleItem)o).value;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Double.valueOf(this.value).hashCode();
    }
}
