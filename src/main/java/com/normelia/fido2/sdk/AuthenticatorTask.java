/*
 * Runs a capability check that finds which authenticators the device offers for a fixed
 * registration request and reports the list through the callback. The factory supplies the
 * context, mode and request; run() overwrites that request, calls validate(), asks the ApiClient
 * for authenticators, and posts either success or a failure code to the callback thread. Any
 * Fido2Exception raised on the way is turned into an onFidoFailed call.
 */
package com.normelia.fido2.sdk;

import android.content.Context;

import com.normelia.fido2sdk.Authenticator;
import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2Request;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.base.ApiClient;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialCreationOptions;
import com.normelia.fido2sdk.parameter.RequestOptions;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class AuthenticatorTask extends BaseTask<List<Authenticator>> {
    /**
     * Get the authenticator list Task
     * 
     * @param factory
     * @param callback fido callback
     */
    public AuthenticatorTask(AuthenticatorTaskFactory factory, Fido2Callback callback, DefaultConstructorMarker marker) {
        super(factory, callback);
    }

    /**
     * Calls the base checks first, then demands creation options and a positive timeout; a null
     * timeout passes, while 0 or -5 both throw ERROR_REQUEST_PARAMETER.
     */
    @Override
    public void validate() throws Fido2Exception {
        super.validate();
        Fido2SdkStatus requestError = Fido2SdkStatus.ERROR_REQUEST_PARAMETER;
        if (!(factory.request.getOptions() instanceof PublicKeyCredentialCreationOptions)) {
            throw new Fido2Exception(requestError.getCode(),
                    requestError.getMessage("options not instanceof PublicKeyCredentialCreationOptions"));
        }
        RequestOptions options = factory.request.getOptions();
        if (options.getTimeoutSeconds() != null) {
            if (options.getTimeoutSeconds() <= 0) {
                throw new Fido2Exception(requestError.getCode(), requestError.getMessage("Set the timeout time not to 0"));
            }
        }
    }

    /**
     * The callback is reached only through runOnCallbackThread, so every outcome is delivered on
     * the callback thread rather than on the pool thread.
     */
    @Override
    public void run() {
        Fido2Utils.logInfo("GetAuthenticator", "run start");
        try {
            try {
                // Replaces whatever request the factory held with a fixed registration request
                // with a 5-second timeout, so validate() always checks this request and never the
                // caller's.
                factory.request = new Fido2Request.Registration("{\"options\":{\"rp\":{\"id\":\"com.fido2.checksupport\"},\"user\":{\"id\":\"Ki3iopjj0DqDrlx9Y4r-wLbMtZbSz-tRkLXOObPKqqA\"},\"challenge\":\"4UEwCQP-V7KcvLOTkNnJMSbwZ9CMRaE4C3ULcFtx2ZE\",\"pubKeyCredParams\":[{\"alg\":-101,\"type\":\"public-key\"}],\"extensions\":{\"GMKeyID\":\"ompHTVNpZ25EYXRheIA0RjRFQ0U2QjRGMTUyMTcxNTVCNjg4NUVEQTVCQjE2QTUzMDMyMTQwNUEyMERDNDExMUI5MzlFRDEzNTVDOUIxOTVEMUEwN0EzRENGM0U2RDJENDMwNjU2MDIwMTc2MUQ4MEYyQTVCN0FBMkU1MEY1NjYwMzFBNzNENkEwQUM5RGxHTVNpZ25Tb3VyY2V4JGNvbS5maWRvMi5jaGVja3N1cHBvcnQqMXwxKnBlcm1hbmVudA\"}}}")
                        .setTimeoutSeconds(5.0).build();
            } catch (Fido2Exception e) {
                // Build errors are reported with the SDK_ERROR code instead of their own code,
                // while keeping the original message.
                throw new Fido2Exception(Fido2SdkStatus.SDK_ERROR.getCode(), e.getMessage());
            }
            validate();
            ApiClient apiClient = getApiClient();
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) factory.request.getOptions();
            List<Authenticator> authenticatorList = apiClient.getAuthenticators(factory.context, options, factory.mode);
            // A null list and an empty list are treated the same: both are reported as NO_SUPPORT.
            if (authenticatorList == null || authenticatorList.isEmpty()) {
                Fido2Utils.logError("GetAuthenticator", "Authenticator list isEmpty");
                Fido2SdkStatus noSupport = Fido2SdkStatus.NO_SUPPORT;
                runOnCallbackThread(() -> callback.onFidoFailed(noSupport.getCode(), noSupport.getMessage("Authenticator is null")));
                // Returning here skips the "run end" log line.
                return;
            }
            runOnCallbackThread(() -> callback.onFidoSuccess(authenticatorList));
        } catch (Fido2Exception e) {
            Fido2Utils.logError("GetAuthenticator", e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                runOnCallbackThread(() -> callback.onFidoFailed(e.getErrorCode(), e.getMessage()));
            }
        }
        Fido2Utils.logInfo("GetAuthenticator", "run end");
    }

    /**
     * Builds authenticator tasks that share this factory's context, mode and request.
     */
    public static class AuthenticatorTaskFactory extends BaseTask.BaseTaskFactory {

        public AuthenticatorTaskFactory(Context context) {
            super(context);
        }

        @Override
        public Object createTask(Fido2Callback callback) {
            // The marker argument is unused by the constructor, so null is passed.
            return new AuthenticatorTask(this, callback, null);
        }
    }
}
