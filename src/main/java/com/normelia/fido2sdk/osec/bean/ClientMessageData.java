/*
 * Mutable holder with public fields for authenticator output, such as the attestation object,
 * client data JSON, signature and credential id, plus an error code and message.
 */
package com.normelia.fido2sdk.osec.bean;

public class ClientMessageData {

    public byte[] attestationObject;
    public byte[] clientDataJson;
    public String[] transports;
    public byte[] keyHandle;
    public byte[] signature;
    public byte[] userHandle;
    public byte[] authenticatorData;
    public int errorCode; // Error code
    public String errorMessage; // Error description
    public byte[] nonSupportCert;
    public byte[] devicePubKey;
    public byte[] credentialId;
}
