package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.SpecialType;

import java.util.Objects;

public class FloatItem extends SpecialItem {
    public final float value;

    public FloatItem(SpecialType type, float value) {
        super(type);
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Compared with ==, so a NaN value never equals any item, itself included.
        return o instanceof FloatItem && super.equals(o) && this.value == ((FloatItem)o).value;
    }

    @Override
    public int hashCode() {
        // Positive and negative zero are equal under ==, so both hash as positive zero.
        return super.hashCode() ^ Objects.hashCode(this.value == 0 ? 0f : this.value);
    }
}
