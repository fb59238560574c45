package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * The authenticator data of a FIDO2 response: a 32-byte rpIdHash, one flags byte, a 4-byte
 * big-endian sign count, then the attested credential data when flag 0x40 is set and the CBOR
 * extensions map when flag 0x80 is set.
 */
public class AuthenticatorData {
    public byte[] rpIdHash;
    public byte flags;
    public long signCount;
    public AttestedCredentialData attestedCredentialData;
    public byte[] extensions;

    /**
     * Input shorter than the fixed 37 bytes, or too short for the stated credential ID length,
     * throws CborException. Without flag 0x80, extensions stays null.
     */
    public static AuthenticatorData parse(byte[] authenticatorData) throws CborException {
        final int RP_ID_HASH_LENGTH = 32;
        final int FIXED_LENGTH = RP_ID_HASH_LENGTH + 1 + 4;
        if (authenticatorData.length < FIXED_LENGTH) {
            throw new CborException("Invalid input");
        }
        AuthenticatorData result = new AuthenticatorData();
        result.rpIdHash = Arrays.copyOfRange(authenticatorData, 0, RP_ID_HASH_LENGTH);
        result.flags = authenticatorData[RP_ID_HASH_LENGTH];
        result.signCount = ByteUtils.bytesToInt(Arrays.copyOfRange(authenticatorData, RP_ID_HASH_LENGTH + 1, FIXED_LENGTH)) & 0xFFFFFFFFL;

        int offset = FIXED_LENGTH;
        if ((result.flags & 0x40) != 0) {
            // The COSE key after the credential ID has no length of its own: decoding it tells
            // where it ends and the extensions begin.
            final int prefixLength = 16 + 2;
            if (authenticatorData.length < offset + prefixLength) {
                throw new CborException("Invalid input");
            }
            int keyOffset = offset + prefixLength
                    + ((authenticatorData[offset + 16] & 0xFF) << 8 | authenticatorData[offset + 17] & 0xFF);
            if (keyOffset > authenticatorData.length) {
                throw new CborException("Invalid input");
            }
            ByteArrayInputStream keyStream = new ByteArrayInputStream(authenticatorData, keyOffset,
                    authenticatorData.length - keyOffset);
            new CborDecoder(keyStream).decodeNext();
            int keyEnd = authenticatorData.length - keyStream.available();
            result.attestedCredentialData = AttestedCredentialData.parse(
                    Arrays.copyOfRange(authenticatorData, offset, keyEnd));
            offset = keyEnd;
        }
        if ((result.flags & 0x80) != 0) {
            result.extensions = Arrays.copyOfRange(authenticatorData, offset, authenticatorData.length);
        }
        return result;
    }
}
