/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the authenticator attachment a registration asks for.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum Attachment {
    PLATFORM("platform"),
    CROSS_PLATFORM("cross-platform");

    private final String value;

    Attachment(String value) {
        this.value = value;
    }

    /**
     * Looks a constant up by its WebAuthn value; an unknown value throws IllegalArgumentException.
     */
    public static Attachment fromValue(String value) {
        for (Attachment item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown attachment: " + value);
    }
}
