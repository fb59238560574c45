/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: a platform authenticator of the device: its AAGUID, the user verification
 * methods it offers (a bitmask: 2 fingerprint, 16 face) and the extensions it supports.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.List;

public class AuthenticatorMetadata {
    private final String aaguid;
    private final int uvms;
    private final List<String> extensions;

    AuthenticatorMetadata(String aaguid, int uvms, List<String> extensions) {
        this.aaguid = aaguid;
        this.uvms = uvms;
        this.extensions = extensions;
    }

    public boolean isSupportedUvm(int uvm) {
        return (uvms & uvm) != 0;
    }

    public String getAaguid() {
        return aaguid;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
