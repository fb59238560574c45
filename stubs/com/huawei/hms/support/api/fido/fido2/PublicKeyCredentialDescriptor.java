/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: a credential named in an exclude or allow list.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.List;

public class PublicKeyCredentialDescriptor {
    final PublicKeyCredentialType type;
    final byte[] id;
    final List<AuthenticatorTransport> transports;

    public PublicKeyCredentialDescriptor(PublicKeyCredentialType type, byte[] id, List<AuthenticatorTransport> transports) {
        this.type = type;
        this.id = id;
        this.transports = transports;
    }
}
