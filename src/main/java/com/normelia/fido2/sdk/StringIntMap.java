/*
 * Decodes a CBOR array of maps into one String-to-Integer map. Each unsigned-integer key supplies
 * the number, and the text stored under that key supplies the name.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.util.HashMap;
import java.util.List;

public class StringIntMap {
    public HashMap<String, Integer> entries;

    public StringIntMap(HashMap<String, Integer> entries) {
        this.entries = entries;
    }

    public static StringIntMap parse(byte[] data) throws CborException {
        HashMap<String, Integer> map = new HashMap<>();
        final List<DataItem> dataItems = CborDecoder.decode(data);
        // Any input other than exactly one top-level array gives an empty map. Elements that are
        // not maps, and keys that are not unsigned integers, are skipped.
        if (dataItems.size() == 1 && dataItems.get(0) instanceof ArrayItem) {
            for (DataItem element : ((ArrayItem) dataItems.get(0)).items) {
                if (element instanceof MapItem) {
                    final MapItem elementMap = (MapItem) element;
                    for (DataItem key : elementMap.keys) {
                        if (key instanceof UnsignedItem) {
                            final int value = ((UnsignedItem) key).value.intValue();
                            // The value under an unsigned key must be text, or the cast throws
                            // ClassCastException. A name that appears again later overwrites the
                            // number stored earlier.
                            final TextItem name = (TextItem) elementMap.get(key);
                            map.put(name.value, value);
                        }
                    }
                }
            }
        }
        return new StringIntMap(map);
    }
}
