package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

/**
 * Major type 6. This field tag is the tag number; it hides DataItem.tag, the tag written before an
 * item. Encoded on its own, a TagItem is only the header, and the tagged item follows it.
 */
public class TagItem extends DataItem {
    public final long tag;

    public TagItem(long tag) {
        super(MajorType.TAG);
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagItem && super.equals(o) && this.tag == ((TagItem)o).tag;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Long.valueOf(this.tag).hashCode();
    }
}
