package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

import java.util.Objects;

/**
 * Major type 3, a UTF-8 text string. A null value is written as CBOR null.
 */
public class TextItem extends MajorItem {
    public final String value;

    public TextItem(String value) {
        super(MajorType.UNICODE_STRING);
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextItem && super.equals(o) && Objects.equals(this.value, ((TextItem)o).value);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Objects.hashCode(this.value);
    }
}
