package com.normelia.fido2sdk.parameter;

import com.normelia.fido2sdk.Fido2Exception;

/**
 * The hyphen is part of the value: "CROSS-PLATFORM" parses, but "cross_platform" does not.
 */
public enum Attachment {
    /**
     * Authenticator utilizes platform credential
     */
    PLATFORM("platform"),

    /**
     * Authenticator utilizes cross-platform credential, such as USB Key or NFC key.
     */
    CROSS_PLATFORM("cross-platform");

    public final String value;

    Attachment(String value) {
        this.value = value;
    }

    /**
     * fromString
     *
     * @throws Fido2Exception if the Attachment is not supported
     */
    public static Attachment fromString(String attachment) throws Fido2Exception {
        // The match ignores case. Because the call is made on the argument, null input throws
        // NullPointerException, not Fido2Exception.
        for (Attachment attach : Attachment.values()) {
            if (attachment.equalsIgnoreCase(attach.toString())) {
                return attach;
            }
        }
        throw new Fido2Exception(String.format("Attachment %1$s not supported", attachment));
    }

    @Override
    public final String toString() {
        return value;
    }
}
