/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the options of an authentication, put together by its Builder.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.List;
import java.util.Map;

public class PublicKeyCredentialRequestOptions {
    final String rpId;
    final byte[] challenge;
    final List<PublicKeyCredentialDescriptor> allowList;
    final Map<String, Object> extensions;
    /**
     * Fido2Client never reads this, so a request waits on the FIDO2 activity without limit,
     * whereas a WebAuthn client cancels the ceremony once the timeout passes.
     */
    final Long timeoutSeconds;

    private PublicKeyCredentialRequestOptions(Builder builder) {
        this.rpId = builder.rpId;
        this.challenge = builder.challenge;
        this.allowList = builder.allowList;
        this.extensions = builder.extensions;
        this.timeoutSeconds = builder.timeoutSeconds;
    }

    public static class Builder {
        private String rpId;
        private byte[] challenge;
        private List<PublicKeyCredentialDescriptor> allowList;
        private Map<String, Object> extensions;
        private Long timeoutSeconds;

        public Builder setRpId(String rpId) {
            this.rpId = rpId;
            return this;
        }

        public Builder setChallenge(byte[] challenge) {
            this.challenge = challenge;
            return this;
        }

        public Builder setAllowList(List<PublicKeyCredentialDescriptor> allowList) {
            this.allowList = allowList;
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

        public PublicKeyCredentialRequestOptions build() {
            return new PublicKeyCredentialRequestOptions(this);
        }
    }
}
