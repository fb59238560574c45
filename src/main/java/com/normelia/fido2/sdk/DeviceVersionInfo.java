/*
 * Decodes a CBOR map into two optional byte strings taken from the GMSupports and FIDO2VER text
 * keys and keeps them as final fields. Any field whose key is absent stays null.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.util.List;

public class DeviceVersionInfo {
    public final byte[] gmSupports;

    public final byte[] fido2Version;

    public DeviceVersionInfo(byte[] gmSupports, byte[] version) {
        this.gmSupports = gmSupports;
        this.fido2Version = version;
    }

    public static DeviceVersionInfo parse(byte[] data) throws CborException {
        byte[] gmSupportBytes = null;
        byte[] versionBytes = null;

        final List<DataItem> dataItems = CborDecoder.decode(data);
        // Input that does not decode to exactly one top-level map gives an object with both fields
        // null; other keys in the map are ignored.
        if (dataItems.size() == 1 && dataItems.get(0) instanceof MapItem) {
            final MapItem map = (MapItem) dataItems.get(0);
            for (DataItem key : map.keys) {
                if (key instanceof TextItem && "GMSupports".equals(((TextItem) key).value)) {
                    // The value under each of these keys must be a byte string, or the cast throws
                    // ClassCastException.
                    ByteStringItem gmSupports = (ByteStringItem) map.get(key);
                    gmSupportBytes = gmSupports.getBytes();
                } else if (key instanceof TextItem && "FIDO2VER".equals(((TextItem) key).value)) {
                    ByteStringItem fido2Version = (ByteStringItem) map.get(key);
                    versionBytes = fido2Version.getBytes();
                }
            }
        }
        return new DeviceVersionInfo(gmSupportBytes, versionBytes);
    }
}
