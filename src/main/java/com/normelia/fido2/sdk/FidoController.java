package com.normelia.fido2.sdk;

import android.content.Context;

import com.normelia.fido2sdk.Authenticator;
import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Request;
import com.normelia.fido2sdk.Fido2Response;
import com.normelia.fido2sdk.Fido2Sdk;
import com.normelia.fido2sdk.base.ApiClient;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialRequestOptions;

import java.util.List;

/**
 * Turns a request into a task and runs it on ThreadPoolManager. Without an ApiClient, the
 * controller talks to the device's FIDO client through one OsecApiClient of its own.
 */
public class FidoController {

    public final ApiClient apiClient;

    public FidoController(ApiClient apiClient) {
        this.apiClient = apiClient != null ? apiClient : new OsecApiClient();
    }

    /**
     * Request options make an authentication; anything else goes to registration, whose validate
     * rejects options of the wrong kind.
     */
    public void execute(Context context, Fido2Request request, Fido2Callback<Fido2Response> callback) {
        BaseTask.BaseTaskFactory factory;
        if (request.getOptions() instanceof PublicKeyCredentialRequestOptions) {
            factory = new AuthenticationTask.AuthenticationTaskFactory(context);
        } else {
            factory = new RegistrationTask.RegistrationTaskFactory(context);
        }
        factory.request = request;
        run(factory, callback);
    }

    public void queryAuthenticators(Context context, Fido2Callback<List<Authenticator>> callback) {
        // AuthenticatorTask builds its own request.
        run(new AuthenticatorTask.AuthenticatorTaskFactory(context), callback);
    }

    public final void run(BaseTask.BaseTaskFactory factory, Fido2Callback<?> callback) {
        // The interaction mode is read once per request, when it is started.
        factory.mode = Fido2Sdk.getInstance().getInteractionMode();
        factory.apiClient = apiClient;
        ThreadPoolManager.getInstance().execute((BaseTask<?>) factory.createTask(callback));
    }
}
