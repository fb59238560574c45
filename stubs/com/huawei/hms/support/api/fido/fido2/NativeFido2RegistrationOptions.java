/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: options of the registration screen; callers take the defaults.
 */
package com.huawei.hms.support.api.fido.fido2;

public class NativeFido2RegistrationOptions {
    public static final NativeFido2RegistrationOptions DEFAULT_OPTIONS = new NativeFido2RegistrationOptions();
}
