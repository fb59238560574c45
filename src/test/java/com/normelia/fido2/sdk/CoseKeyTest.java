/*
 * Turns RSA and P-256 public keys from the Java key generators into COSE key objects, wraps them
 * in attested credential data and checks the encoding and parsing both ways. credential() puts a
 * fixed AAGUID of bytes 0xA0 to 0xAF and a credential ID of repeated 7s in front of the key, and
 * AuthenticatorDataTest reuses it. Tests check the length prefix, the leading bytes of each COSE
 * map, equality after parsing, rejection of key maps whose algorithm or entry count does not
 * match, and CborException for input cut short. Input that stops right after the ID parses with no
 * key.
 */
package com.normelia.fido2.sdk;

import static com.normelia.fido2.sdk.CborCodecTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.parameter.Algorithm;

import org.junit.Test;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

/** COSE keys inside attested credential data: 16-byte AAGUID, 2-byte ID length, ID, COSE map. */
public class CoseKeyTest {

    /** Unsigned big-endian bytes of v, left-padded to length. */
    static byte[] unsigned(BigInteger v, int length) {
        // toByteArray is signed, so it may carry an extra leading zero, e.g. 257 bytes for a
        // 2048-bit modulus with its top bit set; copying the last n bytes right-aligned drops that
        // byte and zero-pads shorter values, while longer ones keep only their low bytes.
        byte[] b = v.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(b.length, length);
        System.arraycopy(b, b.length - n, out, length - n, n);
        return out;
    }

    static CoseRsaKey rsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key has a 256-byte modulus, the length unsigned pads it to.
        generator.initialize(2048);
        RSAPublicKey publicKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
        CoseRsaKey key = new CoseRsaKey();
        key.keyType = 3; // kty RSA
        key.algorithm = Algorithm.RS256;
        key.modulus = unsigned(publicKey.getModulus(), 256);
        key.exponent = unsigned(publicKey.getPublicExponent(), 3);
        return key;
    }

    static CoseEc2Key ec2Key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // P-256 coordinates fit 32 bytes each.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey publicKey = (ECPublicKey) generator.generateKeyPair().getPublic();
        CoseEc2Key key = new CoseEc2Key();
        key.keyType = 2; // kty EC2
        key.algorithm = Algorithm.ES256;
        key.curve = 1; // P-256
        key.xCoordinate = unsigned(publicKey.getW().getAffineX(), 32);
        key.yCoordinate = unsigned(publicKey.getW().getAffineY(), 32);
        return key;
    }

    static byte[] credential(CredentialParameter key, int idLength) throws CborException {
        AttestedCredentialData data = new AttestedCredentialData();
        // A fixed, recognisable AAGUID lets tests compare it against the first 16 encoded bytes.
        for (int i = 0; i < 16; i++) {
            data.aaguid[i] = (byte) (0xA0 + i);
        }
        // The ID length is written as two big-endian bytes after the AAGUID, so it must stay under
        // 65536.
        data.credentialId = new byte[idLength];
        Arrays.fill(data.credentialId, (byte) 7);
        data.publicKey = key;
        return data.encode();
    }

    @Test
    public void rsaAndEc2KeysRoundTripThroughAttestedCredentialData() throws Exception {
        CoseRsaKey rsa = rsaKey();
        byte[] encoded = credential(rsa, 300);
        // The ID length sits at offsets 16 and 17, high byte first.
        assertEquals(0x01, encoded[16]); // 300 = 0x012C
        assertEquals(0x2C, encoded[17]);
        // the four labels in canonical order: 1, 3, -1, -2; kty 3, alg -257
        byte[] cose = rsa.encode();
        assertArrayEquals(hex("a40103033901002059"), Arrays.copyOf(cose, 9));
        // Nothing follows the COSE map: the encoding is exactly AAGUID, length, ID and key.
        assertEquals(16 + 2 + 300 + cose.length, encoded.length);
        AttestedCredentialData parsed = AttestedCredentialData.parse(encoded);
        // Encoding a parsed value and parsing it again gives an equal value.
        assertEquals(parsed, AttestedCredentialData.parse(parsed.encode()));
        assertArrayEquals(Arrays.copyOf(encoded, 16), parsed.aaguid);
        assertEquals(300, parsed.credentialId.length);
        CoseRsaKey rsaParsed = (CoseRsaKey) parsed.publicKey;
        assertEquals(rsa, rsaParsed);
        assertEquals(3, rsaParsed.keyType);

        CoseEc2Key ec2 = ec2Key();
        // five labels 1, 3, -1, -2, -3: kty 2, alg -7, crv 1, x and y of 32 bytes
        assertArrayEquals(hex("a50102032620012158"), Arrays.copyOf(ec2.encode(), 9));
        parsed = AttestedCredentialData.parse(credential(ec2, 16));
        CoseEc2Key ec2Parsed = (CoseEc2Key) parsed.publicKey;
        assertEquals(ec2, ec2Parsed);
        assertEquals(2, ec2Parsed.keyType);
        assertEquals(1, ec2Parsed.curve);
        // Re-encoding the parsed data reproduces the original bytes exactly.
        assertArrayEquals(credential(ec2, 16), parsed.encode());
    }

    @Test
    public void wrongKeyMapsAndShortInputAreRejected() throws Exception {
        CoseRsaKey rsa = rsaKey();
        // A wrong algorithm for the map's shape throws InvalidParameterException, not
        // CborException.
        rsa.algorithm = Algorithm.ES256; // an ECC algorithm in a 4-entry (RSA) map
        CoseEc2Key ec2 = ec2Key();
        ec2.algorithm = Algorithm.PS256; // an RSA algorithm in a 5-entry (EC2) map
        // Three entries fit neither the four-entry RSA map nor the five-entry EC2 map.
        MapItem threeEntries = new MapItem().put(new UnsignedItem(1L), new UnsignedItem(2L))
                .put(new UnsignedItem(3L), new NegativeInteger(-7L)).put(new NegativeInteger(-1L), new UnsignedItem(1L));
        byte[][] wrongKeys = {credential(rsa, 4), credential(ec2, 4),
                ByteUtils.concat(new byte[18], hex(CborCodecTest.encode(threeEntries)))};
        for (byte[] encoded : wrongKeys) {
            try {
                AttestedCredentialData.parse(encoded);
                fail();
            } catch (InvalidParameterException expected) {
            }
        }
        byte[] good = credential(ec2Key(), 4);
        byte[][] bad = {
                Arrays.copyOf(good, 17),             // shorter than AAGUID and length
                Arrays.copyOf(good, 16 + 2 + 3),     // shorter than the credential ID
                Arrays.copyOf(good, good.length - 1) // key cut short
        };
        for (byte[] input : bad) {
            try {
                AttestedCredentialData.parse(input);
                fail(input.length + " bytes parsed");
            } catch (CborException expected) {
            }
        }
        // Input that ends exactly after the ID parses with a null key, unlike a key cut short,
        // which throws.
        assertTrue(AttestedCredentialData.parse(Arrays.copyOf(good, 16 + 2 + 4)).publicKey == null);
    }
}
