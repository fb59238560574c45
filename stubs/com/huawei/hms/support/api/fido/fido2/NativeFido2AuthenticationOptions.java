/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: options of the authentication screen; callers take the defaults.
 */
package com.huawei.hms.support.api.fido.fido2;

public class NativeFido2AuthenticationOptions {
    public static final NativeFido2AuthenticationOptions DEFAULT_OPTIONS = new NativeFido2AuthenticationOptions();
}
