/*
 * Encodes a negative integer under CBOR major type 1, whose argument is -1 minus the value. For -5
 * that gives -1 - (-5) = 4, so 4 is written.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.OutputStream;
import java.math.BigInteger;

public class NegativeIntegerEncoder extends AbstractCborEncoder<NegativeInteger> {

	public static final BigInteger MINUS_ONE = BigInteger.valueOf(-1);

	public NegativeIntegerEncoder(CborEncoder encoder, OutputStream out) {
		super(encoder, out);
	}
	
	public void encodeNegativeInteger(NegativeInteger nInt) throws CborException {		
		BigInteger value = nInt.value;
		value = MINUS_ONE.subtract(value);
		value = value.abs();
		writeBigInteger(MajorType.NEGATIVE_INTEGER, value);
	}
}
