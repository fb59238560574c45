package com.normelia.fido2sdk.common;

import com.normelia.fido2sdk.Authenticator;

/**
 * The authenticators a device can announce in its GMSupports extension, by index. authType is the
 * string Fido2Sdk.isAuthenticatorCapacityAvailable compares: "51" a built-in authenticator,
 * "54" a built-in passkey authenticator.
 */
public enum AuthenticatorMenu {
    DEVICE_FINGERPRINT(1, "51", Authenticator.UVM.FINGERPRINT, Authenticator.SecurityLevel.TEE),
    DEVICE_FACE(2, "51", Authenticator.UVM.FACE, Authenticator.SecurityLevel.TEE),
    DEVICE_PIN(3, "51", Authenticator.UVM.PIN, Authenticator.SecurityLevel.TEE),
    PASSKEY_FINGERPRINT(4, "54", Authenticator.UVM.FINGERPRINT, Authenticator.SecurityLevel.KEYSTORE),
    PASSKEY_FACE(5, "54", Authenticator.UVM.FACE, Authenticator.SecurityLevel.KEYSTORE),
    PASSKEY_PIN(6, "54", Authenticator.UVM.PIN, Authenticator.SecurityLevel.KEYSTORE);

    public final int index;
    public final String authType;
    public final Authenticator.UVM uvm;
    public final Authenticator.SecurityLevel securityLevel;

    AuthenticatorMenu(int index, String authType, Authenticator.UVM uvm, Authenticator.SecurityLevel securityLevel) {
        this.index = index;
        this.authType = authType;
        this.uvm = uvm;
        this.securityLevel = securityLevel;
    }

    /**
     * Returns null for an index no entry holds.
     */
    public static AuthenticatorMenu fromIndex(int index) {
        for (AuthenticatorMenu menu : AuthenticatorMenu.values()) {
            if (menu.index == index) {
                return menu;
            }
        }
        return null;
    }
}
