package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

/**
 * An item that may be written with an indefinite length: byte and text strings, arrays and maps.
 */
public class MajorItem extends DataItem {
    public boolean indefinite;

    public MajorItem(MajorType majorType) {
        super(majorType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MajorItem && super.equals(o) && this.indefinite == ((MajorItem)o).indefinite;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Boolean.valueOf(this.indefinite).hashCode();
    }
}
