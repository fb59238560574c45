package com.normelia.fido2.sdk;

/**
 * Marker type for the last constructor parameter of {@link AuthenticatorTask}.
 */
public class Placeholder {
}
