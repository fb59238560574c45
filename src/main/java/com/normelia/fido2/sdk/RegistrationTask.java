/*
 * Validates a registration request and runs it through the ApiClient, then hands the response to
 * the callback. validate() checks the option type, the timeout and the user fields before run()
 * touches the options. The response gets the request's server data and is marked as a REGISTRATION
 * before the callback receives it. Failures surface as Fido2Exception and become onFidoFailed
 * calls on the callback thread.
 */
package com.normelia.fido2.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2Response;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.base.ApiClient;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialCreationOptions;
import com.normelia.fido2sdk.parameter.User;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class RegistrationTask extends BaseTask<Fido2Response> {

    public RegistrationTask(RegistrationTaskFactory factory, Fido2Callback callback, DefaultConstructorMarker marker) {
        super(factory, callback);
    }
    @Override
    public void validate() throws Fido2Exception {
        // Base checks run first, so their errors take precedence over the option checks.
        super.validate();
        Fido2SdkStatus requestError = Fido2SdkStatus.ERROR_REQUEST_PARAMETER;
        if (!(factory.request.getOptions() instanceof PublicKeyCredentialCreationOptions)) {
            throw new Fido2Exception(requestError.getCode(),
                    requestError.getMessage("options not instanceof PublicKeyCredentialCreationOptions"));
        }
        // This cast can't fail, because the instanceof check above already rejected other option
        // types.
        PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) factory.request.getOptions();
        if (options.getTimeoutSeconds() != null) {
            if (options.getTimeoutSeconds() <= 0) {
                throw new Fido2Exception(requestError.getCode(),  requestError.getMessage("Set the timeout time not to 0"));
            }
        }
        User user = options.getUser();
        // User id must be a non-empty byte array. TextUtils.isEmpty rejects both null and "" for
        // name and displayName.
        if (user == null || user.getId() == null || user.getId().length == 0
                || TextUtils.isEmpty(user.getName())
                || TextUtils.isEmpty(user.getDisplayName())) {
            throw new Fido2Exception(requestError.getCode(), requestError.getMessage("User is incomplete"));
        }
    }
    @Override
    public void run() {
        Fido2Utils.logInfo("Registration", "run start");
        try {
            validate();
            ApiClient apiClient = getApiClient();
            PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) factory.request.getOptions();
            Fido2Response fido2Response = apiClient.registration(factory.context, options, factory.mode);
            // Server data from the request is copied onto the response, so the caller gets it back
            // alongside the result.
            fido2Response.setServerData(factory.request.getServerData());
            fido2Response.setOperation(Fido2Response.Operation.REGISTRATION);
            runOnCallbackThread(() -> callback.onFidoSuccess(fido2Response));
        } catch (Fido2Exception e) {
            Fido2Utils.logError("Registration", e.getMessage());
            e.printStackTrace();
            // Failures are delivered only when a callback exists; success posts without this
            // check.
            if (callback != null) {
                runOnCallbackThread(() -> callback.onFidoFailed(e.getErrorCode(), e.getMessage()));
            }
        }
        Fido2Utils.logInfo("Registration", "run end");
    }

    /**
     * Builds registration tasks bound to this factory's context, mode and request.
     */
    public static class RegistrationTaskFactory extends BaseTask.BaseTaskFactory {

        public RegistrationTaskFactory(Context context) {
            super(context);
        }

        @Override
        public Object createTask(Fido2Callback callback) {
            return new RegistrationTask(this, callback, null);
        }
    }
}
