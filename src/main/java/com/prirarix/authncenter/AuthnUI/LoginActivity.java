/*
 * Runs the browser sign-in. onCreate drops stored state when the configuration changed and jumps
 * to TokenActivity when already authorized; otherwise it builds the screen and queues initAppAuth
 * on a single-thread executor. initAppAuth makes an AuthorizationService and a service
 * configuration, either from the endpoints or through discovery, stores it in a fresh AuthState
 * and posts makeAuthRequest to the UI thread. makeAuthRequest queues the Custom Tabs intent build
 * and then startAuthIntent on the same executor, so the latch wait sits behind the build. The
 * browser's result goes to TokenActivity or becomes a user cancel, and onStop/onStart replace the
 * executor.
 */
package com.prirarix.authncenter.AuthnUI;

import app.auth.core.BrowserHelper;
import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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

/**
 * BROWSER scene: opens the authorization request in a browser and hands the result to
 * {@link TokenActivity}, which exchanges the code.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Written on the UI thread by makeAuthRequest and read on the executor thread. initAppAuth
     * resets it to null before each new configuration, so a read from an earlier round yields null
     * rather than an old request.
     */
    public final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    public final AtomicReference<CustomTabsIntent> customTabsIntent = new AtomicReference<>();
    /**
     * Replaced by warmUpBrowser for every request and counted down only after customTabsIntent
     * holds that request's intent; startAuthIntent waits on it.
     */
    public CountDownLatch warmUpLatch = new CountDownLatch(1);
    public AuthConfiguration appConfig;
    public AuthStateManager authStateManager;
    /**
     * Single-threaded, so queued tasks run in submission order. onStop shuts it down with
     * shutdownNow, which drops pending tasks and interrupts a running one, and onStart creates a
     * new one.
     */
    public ExecutorService executor;
    public AuthorizationService authorizationService;
    public String logTag = "LoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything is queued. The onStart that follows onCreate finds it running
        // and keeps it.
        executor = Executors.newSingleThreadExecutor();
        authStateManager = AuthStateManager.getInstance(this);
        appConfig = AuthConfiguration.getInstance(this);
        // Tokens of another configuration are discarded, then this one is accepted, so that
        // TokenActivity sees no change.
        if (appConfig.hasConfigChanged()) {
            Log.i(logTag, "Configuration change detected, discarding old state");
            authStateManager.replace(new AuthState());
            // commit() writes the new hash synchronously before onCreate goes on.
            appConfig.mPreferences.edit().putString("lastHash", appConfig.configHash).commit();
        }
        // Already signed in: TokenActivity reports the stored tokens.
        if (authStateManager.getCurrent().isAuthorized()) {
            startActivity(new Intent(this, TokenActivity.class));
            finish();
            // Returning here skips the layout and queues no work; only the executor exists, and
            // onStop shuts it down.
            return;
        }
        setContentView(R.layout.activity_login);

        // Pads the root view by the system bar insets so the content clears the status and
        // navigation bars. The insets are returned unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows only the custom view, so module_action_bar replaces the default title bar.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.module_action_bar);
            int actionBarColor = getResources().getColor(R.color.actionbar);
            int statusBarColor = getResources().getColor(R.color.primaryactionbar);
            // Configured colours override the resource defaults only when they are set; a null
            // actionBarColor keeps R.color.actionbar.
            if (appConfig.actionBarColor != null) {
                actionBarColor = appConfig.actionBarColor.intValue();
            }
            if (appConfig.statusBarColor != null) {
                statusBarColor = appConfig.statusBarColor.intValue();
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
            getWindow().setStatusBarColor(statusBarColor);
            // The custom bar's back view, the cancel button and the back key all end in
            // cancelAuth, so each way out reports a user cancel.
            actionBar.getCustomView().findViewById(R.id.back_trace).setOnClickListener(view -> cancelAuth());
        }
        findViewById(R.id.cancel_button).setOnClickListener(view -> cancelAuth());

        // Runs off the UI thread. Both branches of initAppAuth come back to the UI thread through
        // runOnUiThread before the request is built.
        executor.submit(this::initAppAuth);
    }

    /**
     * Reports code -2 to AuthnManager and closes.
     */
    public void cancelAuth() {
        AuthnManager.getInstance(this).notifyFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL, "用户取消认证");
        finish();
    }

    /**
     * Creates the authorization service, then the service configuration: from the discovery
     * document when one is configured, else from the configured endpoints.
     */
    public final void initAppAuth() {
        // Disposes an earlier service before replacing it, so a repeated call holds only one.
        if (authorizationService != null) {
            authorizationService.dispose();
        }
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        // Prefers the Custom Tabs browser that BrowserHelper finds. When there is none,
        // AnyBrowserMatcher lets AppAuth use any installed browser.
        BrowserDescriptor browser = BrowserHelper.findCustomTabBrowser(this);
        if (browser == null) {
            builder.setBrowserMatcher(AnyBrowserMatcher.INSTANCE);
        } else {
            builder.setBrowserMatcher(new ExactBrowserMatcher(browser));
        }
        builder.setConnectionBuilder(appConfig.getConnectionBuilder());
        authorizationService = new AuthorizationService(this, builder.build());
        authRequest.set(null);
        customTabsIntent.set(null);

        // Without a discovery URI, the four configured endpoints make up the configuration.
        // makeAuthRequest later reads it back from authStateManager.getCurrent(), so the replace
        // must come before it.
        if (appConfig.discoveryUri == null) {
            AuthorizationServiceConfiguration serviceConfiguration =
                    new AuthorizationServiceConfiguration(
                            appConfig.authorizationEndpoint,
                            appConfig.tokenEndpoint,
                            appConfig.registrationEndpoint,
                            appConfig.endSessionEndpoint);
            authStateManager.replace(new AuthState(serviceConfiguration));
            runOnUiThread(this::makeAuthRequest);
        } else {
            // Uses the same connection builder as the authorization service; the result arrives in
            // onDiscoveryRetrieved.
            AuthorizationServiceConfiguration.fetchFromUrl(
                    appConfig.discoveryUri,
                    this::onDiscoveryRetrieved,
                    appConfig.getConnectionBuilder());
        }
    }

    /**
     * On failure nothing is reported; the page stays open until the user cancels.
     */
    public final void onDiscoveryRetrieved(
            AuthorizationServiceConfiguration serviceConfiguration,
            AuthorizationException ex) {
        // A null configuration means discovery failed; ex carries the reason for the log.
        if (serviceConfiguration == null) {
            Log.i(logTag, "Failed to retrieve discovery document", ex);
            return;
        }
        authStateManager.replace(new AuthState(serviceConfiguration));
        runOnUiThread(this::makeAuthRequest);
    }

    /**
     * Builds an authorization-code request from the service configuration stored just before. The
     * warm-up is queued before startAuthIntent on the single executor, so the intent is built
     * before anything waits on it.
     */
    public final void makeAuthRequest() {
        authRequest.set(new AuthorizationRequest.Builder(
                authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                appConfig.clientId,
                ResponseTypeValues.CODE,
                appConfig.redirectUri)
                .setScope(appConfig.scope)
                .build());
        warmUpBrowser();
        executor.submit(this::startAuthIntent);
    }

    public final void warmUpBrowser() {
        // A new latch per request makes startAuthIntent wait for this request's intent, not one
        // counted down earlier.
        warmUpLatch = new CountDownLatch(1);
        executor.execute(() -> {
            CustomTabsIntent.Builder intentBuilder =
                    authorizationService.createCustomTabsIntentBuilder(authRequest.get().toUri());
            customTabsIntent.set(intentBuilder.build());
            warmUpLatch.countDown();
        });
    }

    public final void startAuthIntent() {
        try {
            // Interruption, as from shutdownNow in onStop, is only logged. The method then goes on
            // with whatever customTabsIntent holds.
            warmUpLatch.await();
        } catch (InterruptedException ex) {
            Log.w(logTag, "Interrupted while waiting for auth intent");
        }
        Intent intent = authorizationService.getAuthorizationRequestIntent(
                authRequest.get(), customTabsIntent.get());
        // onActivityResult does not check the request code 100, so every result gets the same
        // handling.
        startActivityForResult(intent, 100);
    }

    /**
     * A cancelled browser counts as a user cancel (-2). Any other result, response or error, goes
     * to TokenActivity, which reads it from its intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A closed browser arrives as RESULT_CANCELED, and a missing intent has nothing to
        // forward; both become the -2 user cancel.
        if (resultCode == RESULT_CANCELED || data == null) {
            cancelAuth();
            return;
        }
        Intent tokenIntent = new Intent(this, TokenActivity.class);
        // Copies every extra of AppAuth's result intent, so TokenActivity finds the response or
        // the error where AppAuth put them.
        tokenIntent.putExtras(data);
        startActivity(tokenIntent);
        // Finishing here keeps Back in TokenActivity from returning to this screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called; cancelAuth reports the cancel and finishes instead.
        cancelAuth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is null when onCreate returned early for an authorized user.
        if (authorizationService != null) {
            authorizationService.dispose();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop's shutdownNow the old executor accepts no tasks. Tasks it dropped are not
        // submitted again here.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        executor.shutdownNow();
    }
}
