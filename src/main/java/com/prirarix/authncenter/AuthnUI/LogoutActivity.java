/*
 * Drives a sign-out by sending an end-session request through a browser and reporting the outcome
 * to AuthnManager. onCreate styles the screen and queues initAppAuth on a single-thread executor.
 * initAppAuth builds an AuthorizationService and a service configuration, either locally or from a
 * discovery document, which leads through useStaticClientId to makeAuthRequest on the UI thread.
 * makeAuthRequest stores the request, queues the Custom Tabs warm-up and then startAuthIntent,
 * which waits on warmUpLatch before launching the browser for a result. The browser result, the
 * cancel controls and the back key each notify AuthnManager and finish the activity, while onStop
 * shuts the executor down and onStart recreates it.
 */
package com.prirarix.authncenter.AuthnUI;

import app.auth.core.BrowserHelper;
import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.R;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.ExactBrowserMatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the end-session request in a browser and reports the result to {@link AuthnManager}.
 */
public class LogoutActivity extends AppCompatActivity {

    /**
     * Set by makeAuthRequest on the UI thread and read by the warm-up task and startAuthIntent on
     * the executor thread; initAppAuth resets it to null.
     */
    public final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    /**
     * Built by the warm-up task; startAuthIntent reads it only after warmUpLatch has been
     * released.
     */
    public final AtomicReference<CustomTabsIntent> customTabsIntent = new AtomicReference<>();
    /**
     * Counted down once the Custom Tabs intent is stored. warmUpBrowser installs a fresh latch for
     * each request, so startAuthIntent waits for the current warm-up and not an earlier one.
     */
    public CountDownLatch warmUpLatch = new CountDownLatch(1);
    public AuthConfiguration appConfig;
    public AuthStateManager authStateManager;
    /**
     * Single-threaded, so tasks run in the order they are queued; the warm-up task therefore
     * finishes before startAuthIntent begins.
     */
    public ExecutorService executor;
    /**
     * Replaced by initAppAuth and disposed in onDestroy.
     */
    public AuthorizationService authorizationService;
    public String logTag = "LogoutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The executor must exist before initAppAuth is submitted below and before onStart checks
        // isShutdown.
        executor = Executors.newSingleThreadExecutor();
        authStateManager = AuthStateManager.getInstance(this);
        appConfig = AuthConfiguration.getInstance(this);
        setContentView(R.layout.activity_logout);

        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Bind to ActionBar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.module_action_bar);
            // Resource colors are the defaults; non-null colors in AuthConfiguration override
            // them.
            int actionBarColor = getResources().getColor(R.color.actionbar);
            int statusBarColor = getResources().getColor(R.color.primaryactionbar);
            if (appConfig.actionBarColor != null) {
                actionBarColor = appConfig.actionBarColor.intValue();
            }
            if (appConfig.statusBarColor != null) {
                statusBarColor = appConfig.statusBarColor.intValue();
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
            getWindow().setStatusBarColor(statusBarColor);
            View view = actionBar.getCustomView();
            // The back control in the custom action bar cancels in the same way as the back key.
            View back = view.findViewById(R.id.back_trace);
            if (back != null) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelAuth();
                    }
                });
            }
        }
        //取消退出页面的按钮处理
        View tempView = findViewById(R.id.cancel_button);
        // The cancel button is optional in the layout; when it is absent, only the back controls
        // can cancel.
        if(tempView!=null) {
            tempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelAuth();
                }
            });
        }

        // AppAuth setup runs on the executor thread; the UI work it triggers is posted back to the
        // UI thread with runOnUiThread.
        executor.submit(this::initAppAuth);

        Log.d(logTag, "oncreate mAuthStateManager.getCurrent().isAuthorized()="+
                authStateManager.getCurrent().isAuthorized());
    }

    /**
     * Shared by the back key, the action bar back control and the cancel button. It reports
     * AUTH_ERROR_USERCANCEL with a fixed message, then closes the screen.
     */
    public void cancelAuth(){
        AuthnManager authnManager = AuthnManager.getInstance(this);
        authnManager.notifyEndSessionResult(AuthnCenterInterface.AUTH_ERROR_USERCANCEL,"用户取消认证");
        finish();
    }

    /**
     * Recreates the authorization service and sets up the service configuration, either
     * built locally from the end-session redirect URI or fetched from the discovery document.
     */
    public final void initAppAuth() {
        Log.i(logTag, "Initializing AppAuth");

        // On a repeated call, the earlier service is disposed before it is replaced.
        if (authorizationService != null) {
            Log.i(logTag, "Discarding existing AuthService instance");
            authorizationService.dispose();
        }

        Log.i(logTag, "Creating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();

        // Prefers the Custom Tabs browser found by BrowserHelper; when there is none, any browser
        // may handle the request.
        BrowserDescriptor browser = BrowserHelper.findCustomTabBrowser(this);

        if (browser == null) {
            builder.setBrowserMatcher(AnyBrowserMatcher.INSTANCE);
        } else {
            builder.setBrowserMatcher(new ExactBrowserMatcher(browser));
        }

        builder.setConnectionBuilder(appConfig.getConnectionBuilder());

        authorizationService = new AuthorizationService(this, builder.build());
        // Clears the request and tab intent from any earlier run so that neither is reused for the
        // new service.
        authRequest.set(null);
        customTabsIntent.set(null);

        // Bind to ActionBar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int actionBarColor = appConfig.actionBarColor != null
                    ? appConfig.actionBarColor.intValue() : getResources().getColor(R.color.actionbar);
            // This method runs on the executor thread, so the view change is posted to the UI
            // thread.
            runOnUiThread(() -> actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor)));
        }

        // With no discovery URI configured, the configuration is built locally. Otherwise it
        // is fetched, and the flow continues in onDiscoveryRetrieved.
        if (appConfig.discoveryUri == null) {
            AuthorizationServiceConfiguration serviceConfiguration;

            Log.i(logTag, "Creating auth config from res/raw/auth_config.json");
            // Read into a local variable so the query added below does not change the shared
            // configuration value.
            Uri endSessionRedirectUri = AuthConfiguration.getInstance(this).endSessionRedirectUri;
            if (endSessionRedirectUri != null) {
                String uriString = endSessionRedirectUri.toString();
                try {
                    // Appends a service parameter holding the URL-encoded web URI. For redirect R
                    // and web URI W, the result is R + "?service=" + encode(W), so ':' and '/' in
                    // W become %3A and %2F.
                    uriString += "?service=" + URLEncoder.encode(BrowserHelper.buildWebUri(this).toString(), "UTF-8");
                    endSessionRedirectUri = Uri.parse(uriString);
                } catch (Throwable th) {
                    // If encoding or parsing throws, the URI becomes null, and that null is passed
                    // for every endpoint below.
                    endSessionRedirectUri = null;
                    Log.i(BrowserHelper.TAG, uriString + " could not be parsed param");
                }
            }

            // every endpoint points at the end-session URI
            serviceConfiguration = new AuthorizationServiceConfiguration(
                    endSessionRedirectUri,
                    endSessionRedirectUri,
                    endSessionRedirectUri,
                    endSessionRedirectUri /* end-session endpoint */);

            // The new AuthState carries only this configuration; makeAuthRequest reads it back
            // through getCurrent().
            authStateManager.replace(new AuthState(serviceConfiguration));

            useStaticClientId();
        } else {
            Log.i(logTag, "Retrieving OpenID discovery doc");
            // The result arrives in onDiscoveryRetrieved, which continues the flow only if a
            // configuration was fetched.
            AuthorizationServiceConfiguration.fetchFromUrl(
                    appConfig.discoveryUri,
                    this::onDiscoveryRetrieved,
                    appConfig.getConnectionBuilder());
        }

    }

    /**
     * Reached from both configuration paths. It only logs the client ID and moves request creation
     * to the UI thread.
     */
    public final void useStaticClientId() {
        Log.i(logTag, "Using static client ID: " + appConfig.clientId);
        runOnUiThread(this::makeAuthRequest);
    }

    /**
     * Builds a code-response request against the stored configuration, using endSessionRedirectUri
     * as the redirect and the configured scope.
     */
    public final void makeAuthRequest() {
        Log.i(logTag, "Creating auth request");
        AuthorizationRequest.Builder authRequestBuilder =
                new AuthorizationRequest.Builder(
                        authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                        appConfig.clientId,
                        ResponseTypeValues.CODE,
                        appConfig.endSessionRedirectUri)
                        .setScope(appConfig.scope);

        authRequest.set(authRequestBuilder.build());

        // Must run before the submit below so that the new latch is in place before
        // startAuthIntent waits on it.
        warmUpBrowser();
        executor.submit(this::startAuthIntent);
    }

    public final void startAuthIntent() {
        try {
            // If interrupted, for example by shutdownNow in onStop, the wait ends early and the
            // launch continues, possibly with a null Custom Tabs intent.
            warmUpLatch.await();
        } catch (InterruptedException ex) {
            Log.w(logTag, "Interrupted while waiting for auth intent");
        }
        Intent intent = authorizationService.getAuthorizationRequestIntent(
                authRequest.get(),
                customTabsIntent.get());
        // AppAuthLib origin intent revision
        Bundle intentExtras = intent.getExtras();
        // Rewrites extras that AppAuth placed on the intent. In the "authRequest" JSON,
        // codeVerifierChallengeMethod is set to "SHA256" if present. In the nested "authIntent"
        // URI, a parameter such as "&code_challenge_method=S256&" becomes
        // "&code_challenge_method=SHA256&".
        if (intentExtras != null) {
            if (intentExtras.containsKey("authRequest")) {
                try {
                    String authRequestJosn = intentExtras.getString("authRequest");
                    JSONObject jsonObject = new JSONObject(authRequestJosn);
                    if (jsonObject.has("codeVerifierChallengeMethod")) {
                        jsonObject.put("codeVerifierChallengeMethod", "SHA256");
                    }
                    // putExtra overwrites the same key, so the launched intent carries the revised
                    // JSON.
                    intent.putExtra("authRequest", jsonObject.toString());
                } catch (JSONException e) {
                    Log.i(logTag, "revision failed");
                }
            }
            if (intentExtras.containsKey("authIntent")) {
                Intent authintent = intentExtras.getParcelable("authIntent");
                // authUri is not null here, because toString() returns a string; only a missing
                // data URI would stop the call itself.
                String authUri = authintent.getData().toString();
                if (authUri != null && authUri.contains("code_challenge_method=S256")) {
                    String revisedUri = authUri.replace("code_challenge_method=S256",
                            "code_challenge_method=SHA256");
                    try {
                        authintent.setData(Uri.parse(revisedUri));
                        intent.putExtra("authIntent", authintent);
                    } catch (Throwable th) {
                        Log.i(logTag, revisedUri + " could not be parsed param");
                    }

                }
            }
        }
        // The browser's answer arrives in onActivityResult, which does not check this request
        // code.
        startActivityForResult(intent, 101);
    }

    /**
     * Needs authRequest already set, since the task calls toUri() on it; makeAuthRequest sets it
     * before calling this method.
     */
    public final void warmUpBrowser() {
        warmUpLatch = new CountDownLatch(1);
        executor.execute(() -> {
            Log.i(logTag, "Warming up browser instance for auth request");
            CustomTabsIntent.Builder intentBuilder =
                    authorizationService.createCustomTabsIntentBuilder(authRequest.get().toUri());
            customTabsIntent.set(intentBuilder.build());
            warmUpLatch.countDown();
        });
    }

    public final void onDiscoveryRetrieved(
            AuthorizationServiceConfiguration serviceConfiguration,
            AuthorizationException ex) {
        // On failure the error is only logged: no request is made, and the screen stays until the
        // user cancels.
        if (serviceConfiguration == null) {
            Log.i(logTag, "Failed to retrieve discovery document", ex);

            return;
        }

        Log.i(logTag, "Discovery document retrieved");
        authStateManager.replace(new AuthState(serviceConfiguration));
        // Queued on the executor; useStaticClientId then posts makeAuthRequest to the UI thread.
        executor.submit(this::useStaticClientId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthnManager authnManager = AuthnManager.getInstance(this);
        String errInfo = "";
        int accessState = 0;
        // RESULT_CANCELED is reported as state 100 with "end session error"; any other result code
        // is reported as 0 with an empty message.
        if (resultCode == RESULT_CANCELED) {
            accessState = 100;
            errInfo = "end session error";
        }
        authnManager.notifyEndSessionResult(accessState, errInfo);
        finish();
        Log.d(logTag, "onActivityResult() " + "requestCode=" + requestCode + "  resultCode=" + resultCode);
    }

    @Override
    public void onBackPressed() {
        // handle the back press and cancel the authorization and finish the activity
        cancelAuth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the service is disposed here; the executor was already shut down in onStop.
        if (authorizationService != null) {
            authorizationService.dispose();
        }
        Log.d(logTag, "onDestroy() ");
    }

    @Override
    public void onStart() {
        super.onStart();
        // An executor stopped by an earlier onStop is replaced so that later submits are not
        // rejected. Tasks dropped by shutdownNow are not queued again.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        Log.d(logTag, "onStart() ");
    }

    @Override
    public void onStop() {
        super.onStop();
        // shutdownNow interrupts a running task, such as startAuthIntent's wait, and discards any
        // queued ones.
        executor.shutdownNow();
        Log.d(logTag, "onStop() ");
    }
}
