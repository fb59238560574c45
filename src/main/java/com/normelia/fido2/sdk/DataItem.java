package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

import java.util.Objects;

/**
 * Base of every CBOR item: its major type and the tag written before it, or null when untagged.
 */
public class DataItem {
    public final MajorType majorType;
    public TagItem tag;

    public DataItem(MajorType majorType) {
        this.majorType = majorType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataItem && this.majorType == ((DataItem)o).majorType
                && Objects.equals(this.tag, ((DataItem)o).tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.majorType, this.tag);
    }
}
