/*
 * Pairs one algorithm with a credential type to describe one acceptable key parameter for a new
 * credential.
 */
package com.normelia.fido2sdk.parameter;

public class PubKeyCredParams {
    public Algorithm alg;
    public PublicKeyCredentialType type;

    public PubKeyCredParams(Algorithm alg, PublicKeyCredentialType type) {
        this.alg = alg;
        this.type = type;
    }

    public Algorithm getAlg() {
        return alg;
    }

    public PublicKeyCredentialType getType() {
        return type;
    }
}
