/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the options of a registration, put together by its Builder.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.List;
import java.util.Map;

public class PublicKeyCredentialCreationOptions {
    final PublicKeyCredentialRpEntity rp;
    /**
     * Fido2Client never reads the user, so no user handle is kept with the credential it makes,
     * whereas a WebAuthn authenticator stores user.id with each credential it creates.
     */
    final PublicKeyCredentialUserEntity user;
    final byte[] challenge;
    final List<PublicKeyCredentialParameters> pubKeyCredParams;
    final List<PublicKeyCredentialDescriptor> excludeList;
    final AuthenticatorSelectionCriteria authenticatorSelection;
    final AttestationConveyancePreference attestation;
    final Map<String, Object> extensions;
    final Long timeoutSeconds;

    private PublicKeyCredentialCreationOptions(Builder builder) {
        this.rp = builder.rp;
        this.user = builder.user;
        this.challenge = builder.challenge;
        this.pubKeyCredParams = builder.pubKeyCredParams;
        this.excludeList = builder.excludeList;
        this.authenticatorSelection = builder.authenticatorSelection;
        this.attestation = builder.attestation;
        this.extensions = builder.extensions;
        this.timeoutSeconds = builder.timeoutSeconds;
    }

    public static class Builder {
        private PublicKeyCredentialRpEntity rp;
        private PublicKeyCredentialUserEntity user;
        private byte[] challenge;
        private List<PublicKeyCredentialParameters> pubKeyCredParams;
        private List<PublicKeyCredentialDescriptor> excludeList;
        private AuthenticatorSelectionCriteria authenticatorSelection;
        private AttestationConveyancePreference attestation;
        private Map<String, Object> extensions;
        private Long timeoutSeconds;

        public Builder setRp(PublicKeyCredentialRpEntity rp) {
            this.rp = rp;
            return this;
        }

        public Builder setUser(PublicKeyCredentialUserEntity user) {
            this.user = user;
            return this;
        }

        public Builder setChallenge(byte[] challenge) {
            this.challenge = challenge;
            return this;
        }

        public Builder setPubKeyCredParams(List<PublicKeyCredentialParameters> pubKeyCredParams) {
            this.pubKeyCredParams = pubKeyCredParams;
            return this;
        }

        public Builder setExcludeList(List<PublicKeyCredentialDescriptor> excludeList) {
            this.excludeList = excludeList;
            return this;
        }

        public Builder setAuthenticatorSelection(AuthenticatorSelectionCriteria authenticatorSelection) {
            this.authenticatorSelection = authenticatorSelection;
            return this;
        }

        public Builder setAttestation(AttestationConveyancePreference attestation) {
            this.attestation = attestation;
            return this;
        }

        public Builder setExtensions(Map<String, Object> extensions) {
            this.extensions = extensions;
            return this;
        }

        public Builder setTimeoutSeconds(Long timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public PublicKeyCredentialCreationOptions build() {
            return new PublicKeyCredentialCreationOptions(this);
        }
    }
}
