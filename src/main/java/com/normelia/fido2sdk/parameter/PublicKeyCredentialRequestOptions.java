/*
 * Options for authentication: the acceptable credential descriptors, the relying party id and an
 * origin.
 */
package com.normelia.fido2sdk.parameter;

import java.util.List;

public class PublicKeyCredentialRequestOptions extends PublicKeyCredentialOptions {
    /**
     * Get a list of PublicKeyCredentialDescriptor object specifying credentials which are acceptable
     */
    public List<PublicKeyCredentialDescriptor> allowList;

    /**
     * Hides RequestOptions.origin. The overridden getOrigin and setOrigin use only this field, so
     * the inherited field stays null when origin is set through them.
     */
    public String origin;

    /**
     * Get the RP ID
     */
    public String rpId;

    /**
     * The allowList field is read and written through the getAllowCredentials and
     * setAllowCredentials names.
     */
    public List<PublicKeyCredentialDescriptor> getAllowCredentials() {
        return allowList;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    public String getRpId() {
        return rpId;
    }

    public void setAllowCredentials(List<PublicKeyCredentialDescriptor> allowList) {
        this.allowList = allowList;
    }

    @Override
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }
}
