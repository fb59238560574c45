/*
 * Checked exception carrying an SDK status code; the message-only constructor leaves errorCode at
 * 0.
 */
package com.normelia.fido2sdk;

public class Fido2Exception extends Exception {
    public int errorCode;

    public Fido2Exception(String message) {
        super(message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Fido2Exception(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

}
