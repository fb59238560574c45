/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: a COSE algorithm of the credential parameters.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum Algorithm {
    ES256(-7),
    RS256(-257);

    final int code;

    Algorithm(int code) {
        this.code = code;
    }

    /**
     * Looks a constant up by its COSE code; an unknown code throws IllegalArgumentException.
     */
    public static Algorithm fromCode(int code) {
        for (Algorithm item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown algorithm: " + code);
    }
}
