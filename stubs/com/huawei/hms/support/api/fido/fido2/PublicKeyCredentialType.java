/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the credential type; WebAuthn knows public keys only.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum PublicKeyCredentialType {
    PUBLIC_KEY
}
