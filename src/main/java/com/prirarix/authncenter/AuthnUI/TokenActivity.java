/*
 * Completes the authorization-code flow: when the browser returns a code, it exchanges the code
 * for tokens and reports the result to AuthnManager. onCreate first checks for a configuration
 * change, which clears the tokens and relaunches authorization; otherwise it builds an
 * AuthorizationService and styles the screen. Each onStart either reports success at once from an
 * already-authorized stored AuthState, or reads AppAuth's response or error from the launching
 * intent, records it and starts the token exchange. The exchange callback stores the updated state
 * and shows success or an error. Cancelling reports a failure code that depends on whether an
 * exchange response has arrived.
 */
package com.prirarix.authncenter.AuthnUI;

import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;
import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interacts with the authorization server to perform the code for token exchange as a result
 * of a code response from the authorization server.
 */
public class TokenActivity extends AppCompatActivity {

    private static final String TAG = "TokenActivity";

    private static final String KEY_USER_INFO = "userInfo";
    /**
     * Filled only from saved instance state in onCreate, and written back by onSaveInstanceState
     * under KEY_USER_INFO.
     */
    public final AtomicReference<JSONObject> userInfo = new AtomicReference<>();
    public AuthorizationService authorizationService;
    public AuthStateManager authStateManager;
    public ExecutorService executor;
    public AuthConfiguration appConfig;
    /**
     * Set once handleCodeExchangeResponse runs, whatever its outcome; cancelTokenFlow uses it to
     * choose the error code.
     */
    public boolean exchangeAttempted = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authStateManager = AuthStateManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        appConfig = AuthConfiguration.getInstance(this);
        // On a configuration change, handleSignOutResult(true) drops the tokens, relaunches
        // authorization and finishes. The return skips the layout and service setup, and onDestroy
        // tolerates the null service.
        if (appConfig.hasConfigChanged()) {
            Toast.makeText(this, "Configuration change detected", Toast.LENGTH_SHORT).show();
            handleSignOutResult(true);
            return;
        }
        setContentView(R.layout.activity_token);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Token requests go through the connection builder from AuthConfiguration.
        authorizationService = new AuthorizationService(
                this,
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(appConfig.getConnectionBuilder())
                        .build());
        // Must follow setContentView, because it looks up the status views.
        showGettingToken();

        // Present only after a restart; it holds user info only when onSaveInstanceState had some.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_USER_INFO) != null) {
            try {
                userInfo.set(new JSONObject(savedInstanceState.getString(KEY_USER_INFO)));
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse saved user info JSON, discarding", ex);
            }
        }

        // Bind to ActionBar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.module_action_bar);
            int actionBarColor = getResources().getColor(R.color.actionbar);
            int statusBarColor = getResources().getColor(R.color.primaryactionbar);
            if (this.appConfig.actionBarColor != null) {
                actionBarColor = this.appConfig.actionBarColor.intValue();
            }
            if (this.appConfig.statusBarColor != null) {
                statusBarColor = this.appConfig.statusBarColor.intValue();
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
            getWindow().setStatusBarColor(statusBarColor);
            View view = actionBar.getCustomView();
            View back = view.findViewById(R.id.back_trace);
            if (back != null) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelTokenFlow();
                    }
                });
            }
        }
        Log.d(TAG, "onCreate() ");
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() ");
        // An executor stopped by an earlier onDestroy path or a shutdown is replaced before the
        // flow continues.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
//从上一次登陆状态初始化开始
        //要是登录过直接成功
        if (authStateManager.getCurrent().isAuthorized()) {
            Log.d(TAG, "onStart() mStateManager.getCurrent().isAuthorized()=true");
            // Already authorized: shows the success text, reports the access token, ID token and
            // expiry, then finishes without any exchange.
            TextView statusTextView = findViewById(R.id.textView_status_info);
            TextView statusTipsTextView = findViewById(R.id.textView_status_tips);
            statusTextView.setText(R.string.acesstoken_success_status);
            statusTipsTextView.setText(R.string.acesstoken_sucess_tips);
            AuthnManager authnManager = AuthnManager.getInstance(this);
            AuthState state = authStateManager.getCurrent();
            if (state != null) {
                authnManager.notifySuccess(state.getAccessToken(),
                        state.getIdToken(),
                        state.getAccessTokenExpirationTime());
                finish();
            }
            return;
        }
        // the stored AuthState is incomplete, so check if we are currently receiving the result of
        // the authorization flow from the browser.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
        // Both values come from the intent that started this activity; both are null when it was
        // launched without an AppAuth result.
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());
        //从授权页面之后到此
        if (response != null || ex != null) {
            Log.d(TAG, "onStart() updateAfterAuthorization");
            // Records the response or error in the stored state before deciding whether to
            // exchange.
            authStateManager.updateAfterAuthorization(response, ex);
        }
        //授权服务器响应结果isAuthorized=false，但是获得了授权码authorizationCode
        // 用授权码去换取Access Token
        if (response != null && response.authorizationCode != null) {
            // Applies the response to the current state again and stores it, so the state holds
            // the code before the token request is built.
            AuthState currstate = authStateManager.getCurrent();
            currstate.update(response, ex);
            authStateManager.replace(currstate);
            exchangeAuthorizationCode(response);
            Log.d(TAG, "onStart() updateAfterAuthorization & exchangeAuthorizationCode");
        } else {
            // No authorization code arrived, so only the error text is shown; the screen stays
            // open until the user cancels.
            if (ex != null) {
                ex.getMessage();
            }
            showTokenError();

        }

    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved as a string so onCreate can parse it back into a JSONObject after a restart.
        if (userInfo.get() != null) {
            state.putString(KEY_USER_INFO, userInfo.toString());
        }
    }

    /**
     * Switches the status to "getting" and builds the token request from AppAuth's response, then
     * runs it with the exchange callback.
     */
    public final void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        showGettingToken();
        TokenRequest request = authorizationResponse.createTokenExchangeRequest();
        performTokenRequest(
                request,
                this::handleCodeExchangeResponse);
    }


    public final void handleCodeExchangeResponse(
            TokenResponse tokenResponse,
            AuthorizationException authException) {
        Log.d(TAG, " handleCodeExchangeResponse");
        // Set before the outcome is known, so a later cancel reports
        // AUTH_ERROR_EXCHANGETOKEN_FAILED even when the exchange succeeded.
        exchangeAttempted = true;
        AuthState authState = authStateManager.getCurrent();
        // The state is updated and then replaced so that getCurrent() reflects the new tokens;
        // isAuthorized() then decides between success and error.
        authState.update(tokenResponse, authException);
        //保存并检查是否已经授权
        authStateManager.replace(authState);
        if (!authStateManager.getCurrent().isAuthorized()) {
            final String message = "Authorization Code exchange failed" + ((authException != null) ? authException.error : "");
            Log.d(TAG, " handleCodeExchangeResponse isAuthorized error="+message);
            // The UI updates are posted with runOnUiThread, because this callback is not assumed
            // to run on the UI thread.
            runOnUiThread(() -> showTokenError());
        } else {
            runOnUiThread(this::showTokenSuccess);
            Log.d(TAG, " handleCodeExchangeResponse isAuthorized sucessed=");
        }
    }


    /**
     * Takes the client authentication from the stored state. If that method is unsupported, it
     * shows the error text and never sends the request, so the callback does not run and
     * exchangeAttempted stays false.
     */
    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = authStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d(TAG, "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            showTokenError();
            return;
        }

        authorizationService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    /**
     * Before any exchange response, it reports AUTH_ERROR_USERCANCEL_TOKEN; after one, it reports
     * AUTH_ERROR_EXCHANGETOKEN_FAILED with a different message.
     */
    public void cancelTokenFlow() {
        int errCode = AuthnCenterInterface.AUTH_ERROR_USERCANCEL_TOKEN;
        String errStr = " 获取token中取消";
        AuthnManager authnManager = AuthnManager.getInstance(this);
        if (exchangeAttempted) {
            errCode = AuthnCenterInterface.AUTH_ERROR_EXCHANGETOKEN_FAILED;
            errStr = " 获取token失败取消";
        }
        authnManager.notifyFailure(errCode, errStr);
        finish();
    }


    /**
     * Keeps the service configuration and any registration response but drops the tokens. With
     * reauthorize true, it relaunches authorization through AuthnManager, calling onStartFailed if
     * the launch did not start; with false, it reports AUTH_ERROR_STARTAUTN_FAILED. It finishes in
     * both cases.
     */
    public final void handleSignOutResult(boolean reauthorize) {
        AuthState currentState = authStateManager.getCurrent();
        AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        // we leave the fresh authState with no active tokens
        authStateManager.replace(clearedState);
        if (reauthorize) {
            AuthnManager authnManager = AuthnManager.getInstance(this);
            boolean isStarted = authnManager.launchAuthorization(this);
            if (!isStarted) {
                authnManager.onStartFailed();
            }
        } else {
            AuthnManager authnManager = AuthnManager.getInstance(this);
            String errInfo = "start authorization failed";
            authnManager.notifyFailure(AuthnCenterInterface.AUTH_ERROR_STARTAUTN_FAILED, errInfo);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 911 with RESULT_OK clears the state and reports a failure; any other result
        // only shows a snackbar in the coordinator view.
        if (requestCode == 911
                && resultCode == RESULT_OK) {
            handleSignOutResult(false);
            finish();
        } else {
            Snackbar.make(findViewById(R.id.coordinator), "Sign out canceled",
                    Snackbar.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * Reached through runOnUiThread from the exchange callback; it mirrors the already-authorized
     * path in onStart.
     */
    public final void showTokenSuccess() {
        TextView statusTextView = findViewById(R.id.textView_status_info);
        TextView statusTipsTextView = findViewById(R.id.textView_status_tips);
        statusTextView.setText(R.string.acesstoken_success_status);
        statusTipsTextView.setText(R.string.acesstoken_sucess_tips);
        AuthnManager authnManager = AuthnManager.getInstance(this);
        AuthState state = authStateManager.getCurrent();
        if (state != null) {
            authnManager.notifySuccess(state.getAccessToken(),
                    state.getIdToken(),
                    state.getAccessTokenExpirationTime());
            finish();
        }
    }

    public final void showGettingToken() {
        TextView statusTextView = findViewById(R.id.textView_status_info);
        TextView statusTipsTextView = findViewById(R.id.textView_status_tips);
        statusTextView.setText(R.string.acesstoken_getting);
        statusTipsTextView.setText(R.string.acesstoken_getting_tips);
    }

    /**
     * Shown when no code arrived, when client authentication fails, or when the exchange leaves
     * the state unauthorized.
     */
    public final void showTokenError() {
        TextView statusTextView = findViewById(R.id.textView_status_info);
        TextView statusTipsTextView = findViewById(R.id.textView_status_tips);
        statusTextView.setText(R.string.acesstoken_error);
        statusTipsTextView.setText(R.string.acesstoken_error_tips);
    }

    @Override
    public void onBackPressed() {
        // handle the back press and cancel the token flow and finish the activity
        cancelTokenFlow();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early on a configuration change, hence the check; the
        // executor always exists by this point.
        if (authorizationService != null) {
            authorizationService.dispose();
        }
        executor.shutdownNow();
    }
}
