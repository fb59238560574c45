/*
 * Checked exception for CBOR handling failures, built from a message, a cause, or both.
 */
package com.normelia.fido2sdk.cbor;

public class CborException extends Exception{
    public static final long serialVersionUID = 8839905301881841410L;

    public CborException(String message) {
        super(message);
    }

    public CborException(Throwable cause) {
        super(cause);
    }

    public CborException(String message, Throwable cause) {
        super(message, cause);
    }
}
