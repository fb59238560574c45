/*
 * Reads CBOR map items from a stream; all reading is inherited from CborReader, with its type
 * fixed to MapItem.
 */
package com.normelia.fido2.sdk;

import java.io.InputStream;

/**
 * Reads {@link MapItem}s from an {@link InputStream}.
 */
public class MapReader extends CborReader<MapItem> {
	// ==================================================
	// Constructors
	// ==================================================
	public MapReader(CborDecoder decoder, InputStream stream) {
		super(decoder, stream);
	}
	// ==================================================
}
