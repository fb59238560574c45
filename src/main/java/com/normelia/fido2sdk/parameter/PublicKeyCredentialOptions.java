/*
 * Shared base for creation and request options. It adds a challenge and an extensions map to the
 * fields of RequestOptions.
 */
package com.normelia.fido2sdk.parameter;

import java.util.Map;

public abstract class PublicKeyCredentialOptions extends RequestOptions {

    /**
     * Get the byte-array of challenge to be signed
     */
    public byte[] challenge;

    /**
     * Specify the additional extensions
     */
    public Map<String, Object> extensions;

    public PublicKeyCredentialOptions() {
        // Every instance starts with an options map holding asset_link = true. A later
        // setHwOptions(Map) replaces that map entirely, entry included.
        setHwOptions();
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public void setExtensions(Map<String, Object> extensions) {
        this.extensions = extensions;
    }
}
