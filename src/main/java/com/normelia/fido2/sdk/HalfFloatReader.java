package com.normelia.fido2.sdk;

import java.io.InputStream;

/**
 * Reads {@link CborKey} items from an {@link InputStream}.
 */
public class HalfFloatReader extends CborReader<CborKey> {
	// ==================================================
	// Constructors
	// ==================================================
	public HalfFloatReader(CborDecoder decoder, InputStream stream) {
		// Adds no behaviour of its own; every read is inherited from CborReader, typed to CborKey.
		super(decoder, stream);
	}
	// ==================================================
}
