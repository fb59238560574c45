package com.normelia.fido2sdk.parameter;

import java.util.List;

/**
 * The id array and the transports list are kept by reference, without copies. transports may be
 * null.
 */
public class PublicKeyCredentialDescriptor {

    /**
     * A list of the transport methods used for authenticator communication
     */
    public List<AuthenticatorTransport> transports;

    /**
     * Get the byte-array of credential id
     */
    public byte[] id;

    /**
     * Get the PublicKeyCredentialType value, must match some {@link PublicKeyCredentialType} enum value
     */
    public PublicKeyCredentialType type;

    public PublicKeyCredentialDescriptor(byte[] id, PublicKeyCredentialType type, List<AuthenticatorTransport> transports) {
        this.id = id;
        this.type = type;
        this.transports = transports;
    }

    public byte[] getId() {
        return id;
    }

    public List<AuthenticatorTransport> getTransports() {
        return transports;
    }

    public PublicKeyCredentialType getType() {
        return type;
    }

}
