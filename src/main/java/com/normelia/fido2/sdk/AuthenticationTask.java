/*
 * Runs one FIDO2 authentication on a worker thread. validate checks the context, and checks that
 * the request carries request options whose timeout is absent or positive. run then asks the
 * ApiClient to authenticate, marks the response with the request's server data and the
 * AUTHENTICATION operation, and posts success or failure to the callback on the main thread. The
 * nested factory builds the task from the context, request, mode and client that the controller
 * set on it.
 */
package com.normelia.fido2.sdk;

import android.content.Context;

import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2Response;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.base.ApiClient;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialRequestOptions;

/**
 * Runs an authentication and passes the response, or a failure, to the callback.
 */
public class AuthenticationTask extends BaseTask<Fido2Response> {

    public AuthenticationTask(AuthenticationTaskFactory factory, Fido2Callback callback) {
        super(factory, callback);
    }

    @Override
    public void validate() throws Fido2Exception {
        super.validate();
        Fido2SdkStatus requestError = Fido2SdkStatus.ERROR_REQUEST_PARAMETER;
        // This check comes before the cast below, so options of the wrong kind give
        // ERROR_REQUEST_PARAMETER rather than a ClassCastException.
        if (!(factory.request.getOptions() instanceof PublicKeyCredentialRequestOptions)) {
            throw new Fido2Exception(requestError.getCode(),
                    requestError.getMessage("options not instanceof PublicKeyCredentialRequestOptions"));
        }
        PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) factory.request.getOptions();
        // A null timeout is accepted; zero or negative is rejected.
        if (options.getTimeoutSeconds() != null) {
            if (options.getTimeoutSeconds() <= 0) {
                throw new Fido2Exception(requestError.getCode(), requestError.getMessage("Set the timeout time not to 0"));
            }
        }
    }

    @Override
    public void run() {
        Fido2Utils.logInfo("Authentication", "run start");
        try {
            // validate runs inside the try, so its Fido2Exception reaches onFidoFailed in the same
            // way as a failure from the client.
            validate();
            ApiClient apiClient = getApiClient();
            PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions) factory.request.getOptions();
            Fido2Response fido2Response = apiClient.authentication(factory.context, options, factory.mode);
            // The server data is copied from the request, not taken from the client's result.
            fido2Response.setServerData(factory.request.getServerData());
            fido2Response.setOperation(Fido2Response.Operation.AUTHENTICATION);
            // The lambda runs later on the main looper and sees the response with both fields
            // already set.
            runOnCallbackThread(() -> callback.onFidoSuccess(fido2Response));
        } catch (Fido2Exception e) {
            Fido2Utils.logError("Authentication", e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                runOnCallbackThread(() -> callback.onFidoFailed(e.getErrorCode(), e.getMessage()));
            }
        }
        Fido2Utils.logInfo("Authentication", "run end");
    }

    public static class AuthenticationTaskFactory extends BaseTask.BaseTaskFactory {

        public AuthenticationTaskFactory(Context context) {
            super(context);
        }

        @Override
        public Object createTask(Fido2Callback callback) {
            return new AuthenticationTask(this, callback);
        }
    }
}
