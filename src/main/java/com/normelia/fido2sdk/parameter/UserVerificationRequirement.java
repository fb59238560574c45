package com.normelia.fido2sdk.parameter;

import android.text.TextUtils;

import com.normelia.fido2sdk.Fido2Exception;

/**
 * Parsing ignores case. Empty or null input yields null rather than a default level.
 */
public enum UserVerificationRequirement {
    /**
     * The user must always be verified by the authenticator.
     */
    REQUIRED("required"),

    /**
     * The user should be verified if and only if the authenticator will be performing user verification.
     */
    PREFERRED("preferred"),

    /**
     * The authenticator should attempt to not verify the user.
     */
    DISCOURAGED("discouraged");

    public final String value;

    UserVerificationRequirement(String requirement) {
        this.value = requirement;
    }

    /**
     * fromString
     *
     * @throws Fido2Exception if userVerification is not supported
     */
    public static UserVerificationRequirement fromString(String requirement) throws Fido2Exception {
        // Returning null here means no requirement was given. It is not PREFERRED.
        if (TextUtils.isEmpty(requirement)) {
            return null;
        }

        for (UserVerificationRequirement req : UserVerificationRequirement.values()) {
            if (requirement.equalsIgnoreCase(req.toString())) {
                return req;
            }
        }

        // Any non-empty string that is not one of the three values throws, for example "Required "
        // with a trailing space.
        throw new Fido2Exception(String.format("userVerification %1$s not supported", requirement));
    }

    @Override
    public final String toString() {
        return value;
    }

}
