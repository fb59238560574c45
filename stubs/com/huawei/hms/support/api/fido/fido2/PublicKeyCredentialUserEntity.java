/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the user a registration is for.
 */
package com.huawei.hms.support.api.fido.fido2;

public class PublicKeyCredentialUserEntity {
    final String name;
    final byte[] id;

    public PublicKeyCredentialUserEntity(String name, byte[] id) {
        this.name = name;
        this.id = id;
    }
}
