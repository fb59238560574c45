package com.normelia.fido2sdk.parameter;

/**
 * Mutable bean with no defaults. Every field may be null, and boxed Boolean lets
 * requireResidentKey stay unset. Nothing keeps requireResidentKey and residentKey consistent.
 */
public class AuthenticatorSelection {
    /**
     * Specify which type of authenticator could be used, must match one of the {@link Attachment} enum values.
     */
    public Attachment authenticatorAttachment;

    /**
     * Whether a resident key is required.
     */
    public Boolean requireResidentKey;

    /**
     * Specify resident key generation requirement, must match one of the {@link ResidentKeyRequirement} enum values.
     */
    public ResidentKeyRequirement residentKey;

    /**
     * User verification requirement, must match one of the {@link UserVerificationRequirement} enum values.
     */
    public UserVerificationRequirement userVerification;

    public Attachment getAuthenticatorAttachment() {
        return this.authenticatorAttachment;
    }

    public Boolean getRequireResidentKey() {
        return this.requireResidentKey;
    }

    public ResidentKeyRequirement getResidentKey() {
        return this.residentKey;
    }

    public UserVerificationRequirement getUserVerification() {
        return this.userVerification;
    }

    public void setAuthenticatorAttachment(Attachment authenticatorAttachment) {
        this.authenticatorAttachment = authenticatorAttachment;
    }

    public void setRequireResidentKey(Boolean requireResidentKey) {
        this.requireResidentKey = requireResidentKey;
    }

    public void setResidentKey(ResidentKeyRequirement residentKey) {
        this.residentKey = residentKey;
    }

    public void setUserVerification(UserVerificationRequirement userVerification) {
        this.userVerification = userVerification;
    }

    public AuthenticatorSelection() {
    }

    /**
     * The argument order differs from the field order: residentKey comes before
     * requireResidentKey. Swapping them does not compile, but check it when adding parameters.
     */
    public AuthenticatorSelection(Attachment authenticatorAttachment, ResidentKeyRequirement residentKey, Boolean requireResidentKey, UserVerificationRequirement userVerification) {
        this.authenticatorAttachment = authenticatorAttachment;
        this.residentKey = residentKey;
        this.requireResidentKey = requireResidentKey;
        this.userVerification = userVerification;
    }
}
