/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: an assertion: the credential id, the client data, the authenticator data
 * and the signature over the authenticator data and the client data hash.
 */
package com.huawei.hms.support.api.fido.fido2;

public class AuthenticatorAssertionResponse {
    private final byte[] credentialId;
    private final byte[] clientDataJson;
    private final byte[] authenticatorData;
    private final byte[] signature;

    AuthenticatorAssertionResponse(byte[] credentialId, byte[] clientDataJson, byte[] authenticatorData, byte[] signature) {
        this.credentialId = credentialId;
        this.clientDataJson = clientDataJson;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    public byte[] getClientDataJson() {
        return clientDataJson;
    }

    public byte[] getAuthenticatorData() {
        return authenticatorData;
    }

    public byte[] getSignature() {
        return signature;
    }
}
