/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the outcome of an authentication; on success it holds the assertion.
 */
package com.huawei.hms.support.api.fido.fido2;

public class Fido2AuthenticationResponse extends Fido2Response {
    private final AuthenticatorAssertionResponse authenticatorAssertionResponse;

    Fido2AuthenticationResponse(int fido2Status, String fido2StatusMessage, int ctapStatus, String ctapStatusMessage,
                                AuthenticatorAssertionResponse authenticatorAssertionResponse) {
        super(fido2Status, fido2StatusMessage, ctapStatus, ctapStatusMessage);
        this.authenticatorAssertionResponse = authenticatorAssertionResponse;
    }

    public AuthenticatorAssertionResponse getAuthenticatorAssertionResponse() {
        return authenticatorAssertionResponse;
    }
}
