/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: a registration request: its options and the origin its client data names.
 */
package com.huawei.hms.support.api.fido.fido2;

public class Fido2RegistrationRequest {
    final PublicKeyCredentialCreationOptions options;
    // Without one the client data names https:// and the rp id.
    final String origin;

    public Fido2RegistrationRequest(PublicKeyCredentialCreationOptions options, String origin) {
        this.options = options;
        this.origin = origin;
    }
}
