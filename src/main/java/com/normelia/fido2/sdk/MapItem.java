package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Major type 5. keys keeps the order in which keys were first put; putting a key again replaces
 * its value and keeps its place.
 */
public class MapItem extends MajorItem {
    public final HashMap<DataItem, DataItem> entries = new HashMap<>();
    public final ArrayList<DataItem> keys = new ArrayList<>();

    public MapItem() {
        super(MajorType.MAP);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public MapItem put(DataItem key, DataItem value) {
        if (!this.entries.containsKey(key)) {
            this.keys.add(key);
        }
        this.entries.put(key, value);
        return this;
    }

    public DataItem get(DataItem key) {
        return this.entries.get(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapItem && super.equals(o) && this.entries.equals(((MapItem)o).entries);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.entries.hashCode();
    }
}
