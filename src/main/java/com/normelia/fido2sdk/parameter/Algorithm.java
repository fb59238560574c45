/*
 * Maps each algorithm to a string name and an integer identifier, and back again. decode(String)
 * first matches the name and otherwise accepts only "-7". decode(int) returns null for unknown
 * codes. The mappings are not exact inverses: -260 decodes to ES256 and -261 to ES512, yet those
 * constants encode to -7 and -36. UNDEFINED encodes to -1, which decodes to null.
 */
package com.normelia.fido2sdk.parameter;

import com.normelia.fido2sdk.Fido2Exception;

public enum Algorithm {

    ES256("ES256"),

    ES384("ES384"),

    ES512("ES512"),

    RS256("RS256"),

    RS384("RS384"),

    RS512("RS512"),

    PS256("PS256"),

    PS384("PS384"),

    PS512("PS512"),

    ECDH("ECDH"),

    GM("GM"),

    UNDEFINED("undefined");

    public final String value;

    Algorithm(String value) {
        this.value = value;
    }

    /**
     * decode
     *
     * @throws Fido2Exception if the Algorithm is not supported
     */
    public static Algorithm decode(String algorithm) throws Fido2Exception {
        for (Algorithm alg : Algorithm.values()) {
            // The match is case-sensitive against value. For example, "ES256" matches, "es256"
            // throws, and "undefined" returns UNDEFINED.
            if (alg.toString().equals(algorithm)) {
                return alg;
            }
        }

        // "-7" is the only numeric string accepted. "-257" reaches the throw even though
        // decode(-257) gives RS256.
        if (algorithm.equals("-7")) {
            return Algorithm.ES256;
        }

        throw new Fido2Exception(String.format("Algorithm %1$s not supported", algorithm));
    }

    /**
     * Returns null rather than throwing, so callers must check the result. For example, decode(-1)
     * is null.
     */
    public static Algorithm decode(int algorithm) {
        switch (algorithm) {
            case -7:
                return ES256;
            case -35:
                return ES384;
            case -36:
                return ES512;
            case -257:
                return RS256;
            case -258:
                return RS384;
            case -259:
                return RS512;
            case -39:
                return PS512;
            case -38:
                return PS384;
            case -37:
                return PS256;
            case -260:
                return ES256;
            case -261:
                return ES512;
            case -25:
                return ECDH;
            case -101:
                return GM;
            default:
                return null;
        }
    }

    public static boolean isEccAlgorithm(Algorithm algorithm) {
        // ECDH and GM count as elliptic-curve algorithms. UNDEFINED belongs to neither this group
        // nor the RSA group.
        return algorithm == ES256 || algorithm == ES384 || algorithm == ES512 || algorithm == ECDH || algorithm == GM;
    }

    public static boolean isRsaAlgorithm(Algorithm algorithm) {
        return algorithm == RS256 || algorithm == RS384 || algorithm == RS512 || algorithm == PS256 || algorithm == PS384 || algorithm == PS512;
    }

    /**
     * Inverse of decode(int) for the primary codes, e.g. RS256 gives -257 and decode(-257) gives
     * RS256 again.
     */
    public int encodeToInt() {
        switch (this) {
            case ES256:
                return -7;
            case ES384:
                return -35;
            case ES512:
                return -36;
            case RS256:
                return -257;
            case RS384:
                return -258;
            case RS512:
                return -259;
            case PS256:
                return -37;
            case PS384:
                return -38;
            case PS512:
                return -39;
            case ECDH:
                return -25;
            case GM:
                return -101;
            default:
                return -1;
        }
    }

    @Override
    public final String toString() {
        return value;
    }
}
