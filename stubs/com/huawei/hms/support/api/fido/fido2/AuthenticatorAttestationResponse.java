/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: a new credential: its id, the client data and the attestation object
 * (CBOR: fmt, attStmt, authData with the credential's COSE public key).
 */
package com.huawei.hms.support.api.fido.fido2;

public class AuthenticatorAttestationResponse {
    private final byte[] credentialId;
    private final byte[] clientDataJson;
    private final byte[] attestationObject;

    AuthenticatorAttestationResponse(byte[] credentialId, byte[] clientDataJson, byte[] attestationObject) {
        this.credentialId = credentialId;
        this.clientDataJson = clientDataJson;
        this.attestationObject = attestationObject;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    public byte[] getClientDataJson() {
        return clientDataJson;
    }

    public byte[] getAttestationObject() {
        return attestationObject;
    }
}
