/*
 * Holds the options for the device public key extension. The attestation preference is stored as
 * its lowercase string, and the optional attestation formats array stays null unless one is
 * supplied.
 */
package com.normelia.fido2sdk.parameter;

/**
 * device public key extension options
 */
public class ExtensionsDevicePublicKey {

    public String attestation = AttestationConveyancePreference.NONE.toString();

    public String[] attestationFormats = null;

    public ExtensionsDevicePublicKey() {
        this(null, null);
    }

    public String getAttestation() {
        return attestation;
    }

    public String[] getAttestationFormats() {
        return attestationFormats;
    }

    public ExtensionsDevicePublicKey(AttestationConveyancePreference attestation) {
        this(attestation, null);
    }

    public ExtensionsDevicePublicKey(AttestationConveyancePreference attestation, String[] attestationFormats) {
        // A null preference keeps the field initializer, so both the no-argument and the
        // null-argument constructors yield "none".
        if (attestation != null) {
            this.attestation = attestation.toString();
        }
        this.attestationFormats = attestationFormats;
    }
}
