/*
 * CBOR array data item holding an ordered, growable list of child items; add returns the item
 * itself so calls can be chained.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayItem extends MajorItem {
    public final ArrayList<DataItem> items = new ArrayList<>();

    public ArrayItem() {
        super(MajorType.ARRAY);
    }

    public ArrayItem add(DataItem item) {
        this.items.add(item);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayItem && super.equals(o) && this.items.equals(((ArrayItem)o).items);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.items.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        if (this.indefinite) {
            sb.append("_ ");
        }

        // Arrays.toString output minus its leading bracket, so items a and b print as "[a, b]", or
        // as "[_ a, b]" when indefinite, and an empty array prints as "[]".
        sb.append(Arrays.toString(this.items.toArray()).substring(1));
        return sb.toString();
    }
}
