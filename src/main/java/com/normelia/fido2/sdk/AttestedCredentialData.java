/*
 * Parses and re-encodes authenticator attested credential data: a 16-byte AAGUID, a two-byte
 * big-endian credential ID length, the credential ID, then a CBOR-encoded COSE public key. parse
 * checks the lengths, copies the two leading fields and decodes the remaining bytes with
 * CborDecoder. It then builds an RSA or EC2 key depending on how many entries the first decoded
 * map has. encode writes the same layout back from the public fields, and equals compares the
 * AAGUID and credential ID by content and delegates the key comparison to the key object.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.parameter.Algorithm;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an "attestedCredentialData" object sent by an authenticator. This object contains the
 * credential ID and the public key of the credential.
 */
public class AttestedCredentialData {
	// ==================================================
	// Fields
	// ==================================================
	public byte[] aaguid = new byte[16];
	/**
	 * Empty until parse replaces it, so encode on a fresh object writes a zero length.
	 */
	public byte[] credentialId = new byte[0];
	public CredentialParameter publicKey = new CoseEc2Key();
	// ==================================================

	// ==================================================
	// Public methods
	// ==================================================
	public static AttestedCredentialData parse(byte[] input) throws CborException {
		AttestedCredentialData result = new AttestedCredentialData();

		final int AAGUID_LENGTH = 16;
		final int CREDENTIAL_ID_LENGTH_LENGTH = 2;
		// Rejects input too short for the AAGUID and length prefix, such as 17 bytes; an empty
		// credential ID and an empty key part may still follow.
		if (input.length < AAGUID_LENGTH + CREDENTIAL_ID_LENGTH_LENGTH) {
			throw new CborException("Invalid input");
		}

		// Extract AAGUID
		System.arraycopy(input, 0, result.aaguid, 0, AAGUID_LENGTH);

		// Calculate credential ID length (big-endian, two bytes)
		int credentialIdLength = 0;
		// Masking with 0xFF stops sign extension: bytes 0x01 and 0x02 give (1 << 8) + 2 = 258.
		credentialIdLength += (input[AAGUID_LENGTH] & 0xFF) << 8;
		credentialIdLength += input[AAGUID_LENGTH + 1] & 0xFF;
		// Compares the length against the bytes left after the 18-byte prefix, so a length running
		// past the end of the input is reported here rather than failing in arraycopy.
		if (input.length - AAGUID_LENGTH - CREDENTIAL_ID_LENGTH_LENGTH < credentialIdLength) {
			throw new CborException("Invalid input");
		}
		// Extract the credential ID
		result.credentialId = new byte[credentialIdLength];
		System.arraycopy(input, AAGUID_LENGTH + CREDENTIAL_ID_LENGTH_LENGTH, result.credentialId,
				0, credentialIdLength);

		// The rest contains the COSE public key in CBOR format
		final int TOTAL_PREFIX_LENGTH = AAGUID_LENGTH + CREDENTIAL_ID_LENGTH_LENGTH + credentialIdLength;
		// Everything after the credential ID goes to the decoder; this slice may be empty.
		byte[] publicKeyIn = new byte[input.length - TOTAL_PREFIX_LENGTH];
		System.arraycopy(input, TOTAL_PREFIX_LENGTH, publicKeyIn, 0,
				input.length - TOTAL_PREFIX_LENGTH);
		List<DataItem> items = CborDecoder.decode(publicKeyIn);

		// Parse the public key
		CredentialParameter publicKey = null;
		// We have to check if the value is a MapItem BEFORE casting
		if (items.size() >= 1 && (items.get(0) instanceof MapItem)) {
			// Only the first decoded item is read; if there is none, or it is not a map, publicKey
			// stays null and the result gets a null key.
			MapItem firstItem = (MapItem) items.get(0);
			// The key kind is chosen by entry count alone: four entries are read as an RSA key,
			// five as an EC2 key, and any other count throws.
			switch (firstItem.keys.size()) {
				case 4: {
					CoseRsaKey key = new CoseRsaKey();
					publicKey = key;
					for (DataItem item : firstItem.keys) {
						// Labels that are neither negative nor unsigned integers become 0 and
						// match no case, as do unknown labels.
						int itemKey = 0;
						if (item instanceof NegativeInteger) {
							itemKey = ((NegativeInteger) item).value.intValue();
						} else if (item instanceof UnsignedItem) {
							itemKey = ((UnsignedItem) item).value.intValue();
						}
						switch (itemKey) {
							case 1:
								// Each value is cast to the type its label expects; a value of
								// another CBOR type throws ClassCastException out of parse.
								key.keyType = ((UnsignedItem) firstItem.get(item)).value.intValue();
								break;
							case 3:
								// The algorithm must decode to an RSA algorithm, otherwise the
								// parse aborts with InvalidParameterException.
								key.algorithm = Algorithm.decode(((NegativeInteger) firstItem.get(item)).value.intValue());
								if (!Algorithm.isRsaAlgorithm(key.algorithm)) {
									throw new InvalidParameterException("Unsupported RSA algorithm");
								}
								break;
							case -1:
								key.modulus = ((ByteStringItem) firstItem.get(item)).getBytes();
								break;
							case -2:
								key.exponent = ((ByteStringItem) firstItem.get(item)).getBytes();
								break;
						}
					}
					break;
				}
				case 5: {
					CoseEc2Key key = new CoseEc2Key();
					publicKey = key;
					for (DataItem item : firstItem.keys) {
						int itemKey = 0;
						if (item instanceof NegativeInteger) {
							itemKey = ((NegativeInteger) item).value.intValue();
						} else if (item instanceof UnsignedItem) {
							itemKey = ((UnsignedItem) item).value.intValue();
						}
						switch (itemKey) {
							case 1:
								key.keyType = ((UnsignedItem) firstItem.get(item)).value.intValue();
								break;
							case 3:
								key.algorithm = Algorithm.decode(((NegativeInteger) firstItem.get(item)).value.intValue());
								if (!Algorithm.isEccAlgorithm(key.algorithm)) {
									throw new InvalidParameterException("Unsupported ECC algorithm");
								}
								break;
							case -1:
								key.curve = ((UnsignedItem) firstItem.get(item)).value.intValue();
								break;
							case -2:
								key.xCoordinate = ((ByteStringItem) firstItem.get(item)).getBytes();
								break;
							case -3:
								key.yCoordinate = ((ByteStringItem) firstItem.get(item)).getBytes();
								break;
						}
					}
					break;
				}
				default:
					throw new InvalidParameterException("Unsupported COSE public key sent");
			}
		}
		result.publicKey = publicKey;

		return result;
	}
	// ==================================================

	// ==================================================
	// Overridden methods
	// ==================================================
	@Override
	public boolean equals(Object other) {
		try {
			if (other instanceof AttestedCredentialData) {
				final AttestedCredentialData another = (AttestedCredentialData) other;
				if (Arrays.equals(another.aaguid, this.aaguid)
						&& Arrays.equals(another.credentialId, this.credentialId)) {
					// Two null keys count as equal; when only this key is null, the dereference
					// throws and the catch returns false.
					return publicKey == null && another.publicKey == null ||
							publicKey.equals(another.publicKey);
				} else {
					return false;
				}
			}
		} catch (NullPointerException e) {
			// To prevent any invalid pointer exceptions
			return false;
		}
		return false;
	}
	// ==================================================

	// ==================================================
	// Encoding
	// ==================================================
	/**
	 * Encodes this object into raw bytes.
	 * @return an array of raw bytes representing this "attestedCredentialData" object
	 */
	public byte[] encode() throws CborException {
		// ByteBuffer is big-endian by default, so the length is written in the order parse reads
		// it.
		return ByteUtils.concat(aaguid, ByteBuffer.allocate(2)
				.putShort((short) credentialId.length).array(), credentialId, publicKey.encode());
	}
	// ==================================================
}
