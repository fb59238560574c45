package com.normelia.fido2sdk.parameter;

import com.normelia.fido2sdk.Fido2Exception;

/**
 * Parsing and toString both use the lowercase value, not the constant name.
 */
public enum AttestationConveyancePreference {

    /**
     * The client should not obtain an attestation statement for this credential.
     */
    NONE("none"),

    /**
     * The client has discretion to obtain an attestation statement in a way that is best for the user.
     */
    INDIRECT("indirect"),

    /**
     * The client should obtain an attestation statement from the authenticator.
     */
    DIRECT("direct");

    public final String value;

    AttestationConveyancePreference(String value) {
        this.value = value;
    }

    /**
     * fromString
     *
     * @throws Fido2Exception if the Attestation is not supported
     */
    public static AttestationConveyancePreference fromString(String attestation) throws Fido2Exception {
        // The match ignores case, so "DIRECT" and "direct" both parse. Any other string throws
        // Fido2Exception, and null throws NullPointerException.
        for (AttestationConveyancePreference att : AttestationConveyancePreference.values()) {
            if (attestation.equalsIgnoreCase(att.toString())) {
                return att;
            }
        }
        throw new Fido2Exception(String.format("attestation %1$s not supported", attestation));
    }

    @Override
    public final String toString() {
        return value;
    }
}
