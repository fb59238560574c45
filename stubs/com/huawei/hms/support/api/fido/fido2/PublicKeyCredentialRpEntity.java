/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the relying party a registration is for.
 */
package com.huawei.hms.support.api.fido.fido2;

public class PublicKeyCredentialRpEntity {
    final String id;
    final String name;
    final String icon;

    public PublicKeyCredentialRpEntity(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }
}
