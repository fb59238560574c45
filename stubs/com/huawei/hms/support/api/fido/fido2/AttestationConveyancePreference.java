/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the attestation a registration asks for.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum AttestationConveyancePreference {
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct");

    private final String value;

    AttestationConveyancePreference(String value) {
        this.value = value;
    }

    /**
     * Looks a constant up by its WebAuthn value; an unknown value throws IllegalArgumentException.
     */
    public static AttestationConveyancePreference fromValue(String value) {
        for (AttestationConveyancePreference item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown attestation conveyance preference: " + value);
    }
}
