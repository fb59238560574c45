/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the user verification a request asks for.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum UserVerificationRequirement {
    REQUIRED("required"),
    PREFERRED("preferred"),
    DISCOURAGED("discouraged");

    private final String value;

    UserVerificationRequirement(String value) {
        this.value = value;
    }

    /**
     * Looks a constant up by its WebAuthn value; an unknown value throws IllegalArgumentException.
     */
    public static UserVerificationRequirement fromValue(String value) {
        for (UserVerificationRequirement item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown user verification requirement: " + value);
    }
}
