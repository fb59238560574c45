/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: one credential type and algorithm a registration accepts.
 */
package com.huawei.hms.support.api.fido.fido2;

public class PublicKeyCredentialParameters {
    final PublicKeyCredentialType type;
    final Algorithm algorithm;

    public PublicKeyCredentialParameters(PublicKeyCredentialType type, Algorithm algorithm) {
        this.type = type;
        this.algorithm = algorithm;
    }
}
