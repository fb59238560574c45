/*
 * Turns the redirect Intent of an AppAuth authorization into tokens and reports the outcome to
 * AuthnManager. AuthnManager.launchAuthorization replaces the static instance and fills in
 * context, authStateManager, executor and authorizationService. exchangeToken then reads the
 * response or error from the Intent and updates the stored AuthState; when an authorization code
 * has arrived, performCodeExchange sends the token request and handleCodeExchangeResponse stores
 * its answer. Reported outcomes go through AuthnManager.notifySuccess or notifyFailure, both of
 * which call release and clear the static instance.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prirarix.authncenter.AuthnCenterInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public class TokenRequestManager {

    /**
     * Created eagerly, but release sets it to null and getInstance rebuilds it with every field
     * null. A rebuilt instance returns from exchangeToken at once until context is set.
     */
    public static TokenRequestManager instance = new TokenRequestManager();

    public AuthorizationService authorizationService;

    public AuthStateManager authStateManager;
    public ExecutorService executor;
    public Context context = null;

    public static TokenRequestManager getInstance() {
        if(instance == null) {
            instance = new TokenRequestManager();
        }
        return instance;
    }

    /**
     * Dispose and shutdown run only when both the service and the executor are set, but the static
     * instance is dropped either way. Code still holding the old object, such as a token handler
     * bound to it, keeps seeing that object's fields.
     */
    public static void release() {
        if (null != instance) {
            if ((null!= instance.authorizationService) && (null != instance.executor)) {
                instance.authorizationService.dispose();
                instance.executor.shutdownNow();
            }
            instance = null;
        }
    }

    public void exchangeToken(Intent intent) {
        Log.d("TokenRequestManager", "exchangeToken() ");
        if(context==null) {
            return;
        }
        if (executor.isShutdown()) {
            // Recreate the executor if it was shut down
            executor= Executors.newSingleThreadExecutor();
        }
        // A state that is already authorized is reported as a success right away, without reading
        // the Intent.
        if (authStateManager.getCurrent().isAuthorized()) {
            Log.d("TokenRequestManager", "exchangeToken() mStateManager.getCurrent().isAuthorized()=true");
            notifyAuthorizationSuccess();
            return;
        }

        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        // Whichever of the two parts is present is recorded through the state manager before the
        // next step is chosen.
        if (response != null || ex != null) {
            Log.d("TokenRequestManager", "onStart() updateAfterAuthorization");
            authStateManager.updateAfterAuthorization(response, ex);
        }

        // Only a response that carries a code leads to a token request. An error is reported as
        // AUTH_ERROR_INNER_FLOW_FAILED, and an Intent carrying neither part as
        // AUTH_ERROR_INNER_REAUTH.
        if (response != null && response.authorizationCode != null) {
            AuthState authState = authStateManager.getCurrent();
            authState.update(response, ex);
            authStateManager.replace(authState);
            performCodeExchange(response);
            Log.d("TokenRequestManager", "onStart() updateAfterAuthorization & exchangeAuthorizationCode");
        } else if (ex != null) {
            String msg = "Authorization flow failed: " + ex.getMessage();
            notifyFailure(AuthnCenterInterface.AUTH_ERROR_INNER_FLOW_FAILED, msg);
        } else {
            String msg = "No authorization state retained - reauthorization required";
            notifyFailure(AuthnCenterInterface.AUTH_ERROR_INNER_REAUTH, msg);
        }
    }

    public void notifyAuthorizationSuccess() {
        // Without a context no AuthnManager can be looked up, so nothing is reported.
        if (null == this.context) {
            return;
        }
        AuthnManager manager  = AuthnManager.getInstance(this.context);
        AuthState authState = authStateManager.getCurrent();
        String accessToken = authState.getAccessToken();
        String idToken = authState.getIdToken();
        // This is null when no expiry is known, and notifySuccess then leaves out expires_in.
        Long expireTime = authState.getAccessTokenExpirationTime();
        manager.notifySuccess(accessToken, idToken, expireTime);
    }

    public void notifyFailure(int code, String errMessage) {
        if (null == this.context) {
            return;
        }
        AuthnManager manager  = AuthnManager.getInstance(this.context);
        manager.notifyFailure(code, errMessage);
    }

    /**
     * Exchanges the authorization code of the given response for tokens.
     * Failures are reported through notifyFailure.
     */
    public final void performCodeExchange(AuthorizationResponse response) {
        TokenRequest request = response.createTokenExchangeRequest();
        // Bound to this instance, so the answer is handled with this object's state manager even
        // if release has replaced the static instance in the meantime.
        AuthorizationService.TokenResponseCallback handler = this::handleCodeExchangeResponse;

        ClientAuthentication clientAuthentication;
        try {
            AuthState authState = authStateManager.getCurrent();
            clientAuthentication = authState.getClientAuthentication();

        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d("TokenRequestManager", "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            String msg = "Client authentication method is unsupported";
            // When client authentication cannot be built, the failure is reported and no token
            // request is sent.
            notifyFailure(AuthnCenterInterface.AUTH_ERROR_INNER_UNSUPPORT, msg);
            return;
        }

        // The handler runs once AppAuth has either the token endpoint's answer or an exception for
        // the request.
        authorizationService.performTokenRequest(
                request,
                clientAuthentication,
                handler);
    }

    public final void handleCodeExchangeResponse(
            TokenResponse tokenResponse, AuthorizationException authException) {

        Log.d("TokenRequestManager", " handleCodeExchangeResponse");
        AuthState authState = authStateManager.getCurrent();
        // The exchange result is merged into the current state and persisted before the
        // isAuthorized check.
        authState.update(tokenResponse, authException);
        authStateManager.replace(authState);
        if (!this.authStateManager.getCurrent().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");
            Log.d("TokenRequestManager", " handleCodeExchangeResponse isAuthorized error="+message);
            notifyFailure(AuthnCenterInterface.AUTH_ERROR_REQUEST_TOKEN_ERROR, " handleCodeExchangeResponse isAuthorized error="+message);
        } else {
            // An authorized state with no token response means the authorization came from the
            // stored state rather than from this answer. That case is reported as a failure, using
            // the exception's description or "Unknown error.".
            if (null != tokenResponse) {
                notifyAuthorizationSuccess();
                Log.d("TokenRequestManager", " handleCodeExchangeResponse isAuthorized sucessed=");
            }
            else {
                if (null != authException)
                {
                    notifyFailure(AuthnCenterInterface.AUTH_ERROR_REQUEST_TOKEN_ERROR, authException.errorDescription);
                    Log.d("TokenRequestManager", " handleCodeExchangeResponse isAuthorized error");
                }
                else
                {
                    String errmsg=  "Unknown error.";
                    notifyFailure(AuthnCenterInterface.AUTH_ERROR_REQUEST_TOKEN_ERROR, errmsg);
                }
            }
        }
    }
}
