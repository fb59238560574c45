/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the transports of a credential descriptor.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum AuthenticatorTransport {
    USB("usb"),
    NFC("nfc"),
    BLE("ble"),
    INTERNAL("internal");

    private final String value;

    AuthenticatorTransport(String value) {
        this.value = value;
    }

    /**
     * Looks a constant up by its WebAuthn value; an unknown value throws IllegalArgumentException.
     */
    public static AuthenticatorTransport fromValue(String value) {
        for (AuthenticatorTransport item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown authenticator transport: " + value);
    }
}
