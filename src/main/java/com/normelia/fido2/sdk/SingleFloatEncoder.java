/*
 * Passes the encoder and stream to its base and adds no methods.
 */
package com.normelia.fido2.sdk;

import java.io.OutputStream;

public class SingleFloatEncoder extends AbstractCborEncoder<SingleFloatItem> {

	public SingleFloatEncoder(CborEncoder encoder, OutputStream out) {
		super(encoder, out);
	}

}
