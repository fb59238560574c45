package com.normelia.fido2.sdk;

import java.io.InputStream;

/**
 * Reads {@link HalfFloatItem} items from an {@link InputStream}.
 */
public class HalfFloatReader extends CborReader<HalfFloatItem> {
	// ==================================================
	// Constructors
	// ==================================================
	public HalfFloatReader(CborDecoder decoder, InputStream stream) {
		// Adds no behaviour of its own; every read is inherited from CborReader, typed to HalfFloatItem.
		super(decoder, stream);
	}
	// ==================================================
}
