package com.normelia.fido2sdk.parameter;

import java.util.List;

/**
 * Registration options. All fields are public and nullable. Setters store lists by reference, so
 * later changes by the caller show up here. Because the parent constructor runs setHwOptions,
 * options starts with asset_link set to true.
 */
public class PublicKeyCredentialCreationOptions extends PublicKeyCredentialOptions {
    /**
     * Get the AttestationConveyancePreference value
     */
    public AttestationConveyancePreference attestation;

    /**
     * Get the AuthenticatorSelectionCriteria object
     */
    public AuthenticatorSelection authenticatorSelection;

    /**
     * Get a list of PublicKeyCredentialDescriptor object specifying credentials which are not acceptable
     */
    public List<PublicKeyCredentialDescriptor> excludeList;


    /**
     * Get a List of PubKeyCredParams objects describing desired cryptographic properties for the created credential
     */
    public List<PubKeyCredParams> pubKeyCredParams;

    /**
     * Get the RelyingParty object identifying the relying party
     */
    public Rp rp;

    /**
     * Get the User object containing information about the user account
     */
    public User user;



    /**
     * getAttestation
     */
    public AttestationConveyancePreference getAttestation() {
        return attestation;
    }


    /**
     * get AuthenticatorSelection
     */
    public AuthenticatorSelection getAuthenticatorSelection() {
        return authenticatorSelection;
    }


    /**
     * get ExcludeList
     */
    public List<PublicKeyCredentialDescriptor> getExcludeList() {
        return excludeList;
    }


    /**
     * get pubKeyCredParams
     */
    public List<PubKeyCredParams> getPubKeyCredParams() {
        return pubKeyCredParams;
    }


    /**
     * get Rp
     */
    public Rp getRp() {
        return rp;
    }


    /**
     * get User
     */
    public User getUser() {
        return user;
    }


    /**
     * setAttestation
     */
    public void setAttestation(AttestationConveyancePreference attestation) {
        this.attestation = attestation;
    }


    /**
     * setAuthenticatorSelection
     */
    public void setAuthenticatorSelection(AuthenticatorSelection authenticatorSelection) {
        this.authenticatorSelection = authenticatorSelection;
    }


    /**
     * setExcludeList
     */
    public void setExcludeList(List<PublicKeyCredentialDescriptor> excludeList) {
        // No copy is made, and null is allowed.
        this.excludeList = excludeList;
    }


    /**
     * setPubKeyCredParams
     */
    public void setPubKeyCredParams(List<PubKeyCredParams> pubKeyCredParams) {
        // The list is stored as passed. Its order and its contents are not checked here.
        this.pubKeyCredParams = pubKeyCredParams;
    }


    /**
     * setRp
     */
    public void setRp(Rp rp) {
        this.rp = rp;
    }


    /**
     * setUser
     */
    public void setUser(User user) {
        this.user = user;
    }
}
