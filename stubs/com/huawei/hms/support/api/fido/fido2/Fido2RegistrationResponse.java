/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the outcome of a registration; on success it holds the new credential.
 */
package com.huawei.hms.support.api.fido.fido2;

public class Fido2RegistrationResponse extends Fido2Response {
    private final AuthenticatorAttestationResponse authenticatorAttestationResponse;

    Fido2RegistrationResponse(int fido2Status, String fido2StatusMessage, int ctapStatus, String ctapStatusMessage,
                              AuthenticatorAttestationResponse authenticatorAttestationResponse) {
        super(fido2Status, fido2StatusMessage, ctapStatus, ctapStatusMessage);
        this.authenticatorAttestationResponse = authenticatorAttestationResponse;
    }

    public AuthenticatorAttestationResponse getAuthenticatorAttestationResponse() {
        return authenticatorAttestationResponse;
    }
}
