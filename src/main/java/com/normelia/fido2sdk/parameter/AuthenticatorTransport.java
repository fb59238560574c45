package com.normelia.fido2sdk.parameter;

import com.normelia.fido2sdk.Fido2Exception;

/**
 * toString returns the lowercase value, and decode compares against that value.
 */
public enum AuthenticatorTransport {
    /**
     * Indicates the respective authenticator can be contacted over removable USB.
     */
    USB("usb"),

    /**
     * Indicates the respective authenticator can be contacted over Near Field Communication (NFC).
     */
    NFC("nfc"),

    /**
     * Indicates the respective authenticator can be contacted over Bluetooth Smart (Bluetooth Low Energy / BLE).
     */
    BLE("ble"),

    /**
     * Indicates the respective authenticator is contacted using a client device-specific transport, i.e., it is a platform authenticator. These authenticators are not removable from the client device.
     */
    INTERNAL("internal"),

    /**
     * Indicates the respective authenticator can be contacted over the hybrid transport.
     */
    HYBRID("hybrid");

    public final String value;

    AuthenticatorTransport(String value) {
        this.value = value;
    }

    /**
     * decode
     *
     * @throws Fido2Exception if the Transport is not supported
     */
    public static AuthenticatorTransport decode(String transport) throws Fido2Exception {
        // The comparison runs on the constant, so null input matches nothing and throws
        // Fido2Exception instead of NullPointerException. Case is ignored.
        for (AuthenticatorTransport trans : AuthenticatorTransport.values()) {
            if (trans.toString().equalsIgnoreCase(transport)) {
                return trans;
            }
        }
        throw new Fido2Exception(String.format("AuthenticatorTransport %1$s not supported", transport));
    }

    @Override
    public final String toString() {
        return value;
    }
}
