/*
 * CBOR byte string data item wrapping a byte array, which may be null.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.MajorType;

import java.util.Arrays;

public class ByteStringItem extends MajorItem {
    public final byte[] bytes;

    public ByteStringItem(byte[] bytes) {
        super(MajorType.BYTE_STRING);
        if (bytes == null) {
            this.bytes = null;
        } else {
            // The array is kept as given, not copied, so changing it later changes the results of
            // equals and hashCode.
            this.bytes = bytes;
        }

    }

    public byte[] getBytes() {
        return this.bytes == null ? null : this.bytes;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals treats two null arrays as equal.
        return o instanceof ByteStringItem && super.equals(o) && Arrays.equals(this.bytes, ((ByteStringItem)o).bytes);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ Arrays.hashCode(this.bytes);
    }
}
