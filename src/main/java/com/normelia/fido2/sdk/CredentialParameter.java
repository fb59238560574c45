/*
 * Abstract base that holds an algorithm and an integer key type; each subclass supplies its own
 * encode, which may fail with CborException.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.parameter.Algorithm;

public  abstract class CredentialParameter {

    public Algorithm algorithm;

    public int keyType;

    public abstract byte[] encode() throws CborException;

}
