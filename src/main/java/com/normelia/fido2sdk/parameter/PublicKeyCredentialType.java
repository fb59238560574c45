package com.normelia.fido2sdk.parameter;

/**
 * toString returns "public-key", not the constant name.
 */
public enum PublicKeyCredentialType {
    /**
     * used as defined type of public key credentials
     */

    PUBLIC_KEY("public-key");

    public final String value;

    PublicKeyCredentialType(String value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return value;
    }
}
