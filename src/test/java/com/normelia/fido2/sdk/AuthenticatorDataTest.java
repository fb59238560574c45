/*
 * Checks that authenticator data is split into its fixed header, optional attested credential data
 * and optional extensions, and that the device version info in those extensions is read. Inputs
 * are assembled from header(flags), a credential built by CoseKeyTest.credential and a CBOR
 * extensions map built with the CborCodecTest helpers. The flags byte decides which optional parts
 * the parser reads: 0x40 for credential data and 0x80 for extensions, as the 0x41, 0x81 and 0xC5
 * cases show. Input cut short anywhere must throw CborException.
 */
package com.normelia.fido2.sdk;

import static com.normelia.fido2.sdk.CborCodecTest.arr;
import static com.normelia.fido2.sdk.CborCodecTest.encode;
import static com.normelia.fido2.sdk.CborCodecTest.hex;
import static com.normelia.fido2.sdk.CborCodecTest.map;
import static com.normelia.fido2.sdk.CborCodecTest.t;
import static com.normelia.fido2.sdk.CborCodecTest.u;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normelia.fido2sdk.cbor.CborException;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

/** Authenticator data: rpIdHash, flags, sign count, then attested credential data and extensions. */
public class AuthenticatorDataTest {

    /**
     * 37 bytes: a 32-byte SHA-256 of the RP id, the flags byte and a 4-byte big-endian sign count
     * of 0x80000001, whose high bit checks that the count is read unsigned into a long.
     */
    static byte[] header(int flags) throws Exception {
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest("example.com".getBytes(StandardCharsets.UTF_8));
        return ByteUtils.concat(rpIdHash, new byte[] {(byte) flags, (byte) 0x80, 0, 0, 1});
    }

    /** The extensions map a device sends: GMSupports (CBOR of aaguid names by menu index) and FIDO2VER. */
    static byte[] extensions() throws Exception {
        // GMSupports is itself CBOR, an array of one-entry maps from index to name, carried in the
        // outer map as a byte string.
        byte[] gmSupports = hex(encode(arr(false, map(false, u(1), t("004A123400000001")), map(false, u(2), t("0000000000000002")))));
        return hex(encode(map(false, t("GMSupports"), new ByteStringItem(gmSupports),
                t("FIDO2VER"), new ByteStringItem("2.1".getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    public void parsesHeaderAttestedCredentialDataAndExtensions() throws Exception {
        byte[] credential = CoseKeyTest.credential(CoseKeyTest.ec2Key(), 16);
        byte[] extensions = extensions();
        // 0xC5 sets both the 0x40 and 0x80 bits, so both optional parts are parsed.
        AuthenticatorData data = AuthenticatorData.parse(ByteUtils.concat(header(0xC5), credential, extensions));
        // The first 32 bytes of any header are the RP id hash, whatever the flags byte.
        assertArrayEquals(Arrays.copyOf(header(0), 32), data.rpIdHash);
        assertEquals((byte) 0xC5, data.flags);
        assertEquals(0x80000001L, data.signCount);
        assertEquals(AttestedCredentialData.parse(credential), data.attestedCredentialData);
        // Extensions are kept as the raw CBOR bytes rather than decoded.
        assertArrayEquals(extensions, data.extensions);

        // as OsecApiClient.getAuthenticators reads them
        DeviceVersionInfo versionInfo = DeviceVersionInfo.parse(data.extensions);
        assertEquals("2.1", new String(versionInfo.fido2Version, StandardCharsets.UTF_8));
        HashMap<String, Integer> supports = new HashMap<>();
        supports.put("004A123400000001", 1);
        supports.put("0000000000000002", 2);
        // The array of index-to-name maps is flattened into one name-to-index map.
        assertEquals(supports, StringIntMap.parse(versionInfo.gmSupports).entries);
        // without GMSupports the support map comes out empty
        byte[] versionOnly = hex(encode(map(false, t("FIDO2VER"), new ByteStringItem(new byte[] {'2'}))));
        assertTrue(StringIntMap.parse(DeviceVersionInfo.parse(versionOnly).gmSupports).entries.isEmpty());
    }

    @Test
    public void flagsSelectWhatFollowsAndShortInputFails() throws Exception {
        byte[] credential = CoseKeyTest.credential(CoseKeyTest.ec2Key(), 16);
        byte[] extensions = extensions();
        // With only 0x80 set, the bytes after the header are read as extensions.
        AuthenticatorData extensionsOnly = AuthenticatorData.parse(ByteUtils.concat(header(0x81), extensions));
        assertNull(extensionsOnly.attestedCredentialData);
        assertArrayEquals(extensions, extensionsOnly.extensions);
        AuthenticatorData credentialOnly = AuthenticatorData.parse(ByteUtils.concat(header(0x41), credential));
        assertEquals(AttestedCredentialData.parse(credential), credentialOnly.attestedCredentialData);
        assertNull(credentialOnly.extensions);
        // With neither bit set the bare 37-byte header is enough.
        AuthenticatorData neither = AuthenticatorData.parse(header(0x01));
        assertNull(neither.attestedCredentialData);
        assertNull(neither.extensions);

        // 36 bytes is one short of the header; 16 + 2 + 8 covers AAGUID, length and only half of
        // the 16-byte ID; the last drops one key byte, with no extensions to absorb it.
        byte[][] bad = {
                Arrays.copyOf(header(0x01), 36),                                   // short header
                ByteUtils.concat(header(0x41), Arrays.copyOf(credential, 16 + 2 + 8)), // short credential ID
                ByteUtils.concat(header(0xC1), Arrays.copyOf(credential, credential.length - 1)), // short key
        };
        for (byte[] input : bad) {
            try {
                AuthenticatorData.parse(input);
                fail(input.length + " bytes parsed");
            } catch (CborException expected) {
            }
        }
        try {
            // A one-entry map whose key has reserved additional information must throw instead of
            // being skipped.
            DeviceVersionInfo.parse(hex("a1" + "1c")); // reserved additional information
            fail();
        } catch (CborException expected) {
        }
    }
}
