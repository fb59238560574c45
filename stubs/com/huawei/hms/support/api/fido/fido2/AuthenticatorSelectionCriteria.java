/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the authenticator a registration asks for.
 */
package com.huawei.hms.support.api.fido.fido2;

public class AuthenticatorSelectionCriteria {
    final Attachment attachment;
    final Boolean requireResidentKey;
    final UserVerificationRequirement userVerification;

    public AuthenticatorSelectionCriteria(Attachment attachment, Boolean requireResidentKey, UserVerificationRequirement userVerification) {
        this.attachment = attachment;
        this.requireResidentKey = requireResidentKey;
        this.userVerification = userVerification;
    }
}
