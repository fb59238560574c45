package com.normelia.fido2sdk.parameter;

import android.text.TextUtils;

import com.normelia.fido2sdk.Fido2Exception;

/**
 * Parsing ignores case and returns null for empty input instead of throwing.
 */
public enum ResidentKeyRequirement {
    /**
     * The credential will not be usable with non-resident key authenticators.
     */
    REQUIRED("required"),

    /**
     * The credential may be usable with or without a resident key.
     */
    PREFERRED("preferred"),

    /**
     * A resident key should not be created.
     */
    DISCOURAGED("discouraged");

    public final String value;

    ResidentKeyRequirement(String value) {
        this.value = value;
    }

    /**
     * fromString
     *
     * @throws Fido2Exception if the resident key is not supported
     */
    public static ResidentKeyRequirement fromString(String requirement) throws Fido2Exception {
        // Both null and "" return null, so a caller cannot tell an absent value from an empty one.
        if (TextUtils.isEmpty(requirement)) {
            return null;
        }

        for (ResidentKeyRequirement req : ResidentKeyRequirement.values()) {
            if (requirement.equalsIgnoreCase(req.toString())) {
                return req;
            }
        }
        // Any other non-empty string, including one with surrounding spaces, is rejected.
        throw new Fido2Exception(String.format("ResidentKey %1$s not supported", requirement));
    }

    @Override
    public final String toString() {
        return value;
    }
}
