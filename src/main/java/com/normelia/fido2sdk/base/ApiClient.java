/*
 * Declares the backend contract that the SDK calls for FIDO2 work: a support check, registration
 * from creation options, authentication from request options, and listing authenticators for given
 * creation options. Each call gets the caller's Context wrapped in a WeakReference and, apart from
 * the support check, a Fido2Sdk.Mode. Each method reports failure by throwing Fido2Exception.
 */
package com.normelia.fido2sdk.base;

import android.content.Context;

import com.normelia.fido2sdk.Authenticator;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2Response;
import com.normelia.fido2sdk.Fido2Sdk;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialCreationOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialRequestOptions;

import java.lang.ref.WeakReference;
import java.util.List;

public interface ApiClient {

    boolean isSupported(WeakReference<Context> context) throws Fido2Exception;

    Fido2Response registration(WeakReference<Context> context, PublicKeyCredentialCreationOptions requestOptions, Fido2Sdk.Mode mode) throws Fido2Exception;

    Fido2Response authentication(WeakReference<Context> context, PublicKeyCredentialRequestOptions requestOptions, Fido2Sdk.Mode mode) throws Fido2Exception;

    List<Authenticator> getAuthenticators(WeakReference<Context> context, PublicKeyCredentialCreationOptions requestOptions, Fido2Sdk.Mode mode) throws Fido2Exception;
}
