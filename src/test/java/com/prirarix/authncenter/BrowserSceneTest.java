/*
 * Drives sign-in and end session in the browser scene through AuthnCenterSDK against a
 * LocalOidcServer, with Browser.install registering com.android.chrome as a custom-tab browser.
 * startLogin takes the LoginActivity the SDK starts. Browser.awaitRequest, complete and cancel
 * produce the browser's answer. toTokenActivity hands that answer back and builds the
 * TokenActivity that redeems the code. Outcome records what the SDK reports through its callback.
 * setUp gives every test the same client, redirect, colours and end-session redirect, and each
 * test then chooses discovery or explicit endpoints. checkScreen checks any screen's layout and
 * colours and returns its back button for the cancel paths.
 */
package com.prirarix.authncenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnUI.LoginActivity;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;
import com.prirarix.authncenter.AuthnUI.TokenActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.openid.appauth.AuthorizationResponse;

import oidc.LocalOidcServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Browser;
import testsupport.Sdk;

/** Sign-in and end session in the BROWSER scene, driven through AuthnCenterSDK against LocalOidcServer. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSceneTest {

    /**
     * Also sent in the hand-made token request in refusedCodeShowsErrorAndCancelReportsMinus5,
     * which therefore uses the same redirect as the SDK.
     */
    static final String REDIRECT = "com.prirarix.authncenter:/oauth2redirect";
    /**
     * Colours that checkScreen expects on every screen.
     */
    static final int ACTION_BAR = 0xFF336699;
    static final int STATUS_BAR = 0xFF223344;

    /** Records what the SDK reports: the success JSON, or "code:message". */
    static final class Outcome implements AuthnCenterCallback {
        /**
         * Stays null until the SDK reports; several tests assert null to show nothing was
         * reported.
         */
        String value;

        @Override
        public void onSuccess(String result) {
            value = result;
        }

        @Override
        public void onFailure(long errorCode, CharSequence message) {
            // For example, code 100 with "start authorization failed" is stored as "100:start
            // authorization failed"; the cancel tests match only the "-2:" prefix.
            value = errorCode + ":" + message;
        }
    }

    LocalOidcServer server;
    Activity host;
    AuthnCenterSDK sdk;

    @Before
    public void setUp() {
        Sdk.reset();
        // A fresh server for each test, stopped in tearDown.
        server = new LocalOidcServer().start();
        Browser.install("com.android.chrome", true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new AuthnCenterSDK(host);
        sdk.setClientId("client-1");
        sdk.setRedirectUri(REDIRECT);
        sdk.setAuthorizationScope("openid");
        // The end-session redirect points at the server's own end-session path.
        sdk.setEndSessionRedirectUri(server.baseUri() + LocalOidcServer.END_SESSION_PATH);
        // The local server speaks plain http.
        sdk.setHttpsRequired(false);
        sdk.setActionBarColor(ACTION_BAR);
        sdk.setStatusBarColor(STATUS_BAR);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Discovery alone; useEndpoints instead sets the authorization, token and registration
     * endpoints directly.
     */
    void useDiscovery() {
        sdk.setDiscoveryUri(server.baseUri() + LocalOidcServer.DISCOVERY_PATH);
    }

    void useEndpoints() {
        sdk.setAuthorizationEndpointUri(server.baseUri() + LocalOidcServer.AUTHORIZATION_PATH);
        sdk.setAuthorizationTokenEndpointUri(server.baseUri() + LocalOidcServer.TOKEN_PATH);
        sdk.setRegistrationEndpointUri(server.baseUri() + LocalOidcServer.REGISTRATION_PATH);
    }

    ActivityController<LoginActivity> startLogin(Outcome outcome) {
        // The start is synchronous, so the next started activity is the one the SDK just launched.
        sdk.getAuthenticationIntent(host, outcome);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume, which sends LoginActivity's browser request.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** The browser's answer handed to LoginActivity, which starts TokenActivity with it. */
    ActivityController<TokenActivity> toTokenActivity(ActivityController<LoginActivity> login,
            ShadowActivity.IntentForResult request, Instrumentation.ActivityResult result) {
        // Delivers the browser's answer to LoginActivity's onActivityResult as the system would.
        shadowOf(login.get()).receiveResult(request.intent, result.getResultCode(), result.getResultData());
        assertTrue(login.get().isFinishing());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TokenActivity.class.getName(), intent.getComponent().getClassName());
        // A TokenActivity that finishes in onCreate is not started (as on a device).
        ActivityController<TokenActivity> token = Robolectric.buildActivity(TokenActivity.class, intent).create();
        return token.get().isFinishing() ? token : token.start().postCreate(null).resume().visible();
    }

    static int actionBarColor(AppCompatActivity activity) {
        Object container = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        // The action bar container's background is read by reflection from its mBackground field.
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }

    /** The screen has its layout and the custom action bar in the configured colours; returns its back button. */
    static View checkScreen(AppCompatActivity activity) {
        assertTrue(activity.findViewById(R.id.main) != null);
        assertEquals(ACTION_BAR, actionBarColor(activity));
        assertEquals(STATUS_BAR, activity.getWindow().getStatusBarColor());
        // back_trace lives in the custom action bar view, not in the layout.
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.back_trace);
    }

    String signIn() throws Exception {
        Outcome outcome = new Outcome();
        ActivityController<LoginActivity> login = startLogin(outcome);
        checkScreen(login.get());
        ShadowActivity.IntentForResult request = Browser.awaitRequest(login.get());
        ActivityController<TokenActivity> token = toTokenActivity(login, request, Browser.complete(request.intent));
        // The code exchange finishes asynchronously; Browser.await polls until the outcome is set.
        Browser.await(() -> outcome.value);
        assertTrue(token.get().isFinishing());
        return outcome.value;
    }

    /**
     * A signed-in answer has code 0, an access token of more than 20 characters, and an id_token
     * of three dot-separated parts.
     */
    static void checkTokens(String result) {
        JSONObject json = JSONObject.parseObject(result);
        assertEquals(0, json.getIntValue("code"));
        assertTrue(json.getString("access_token").length() > 20);
        // split takes a regex, so the dot is escaped.
        assertEquals(3, json.getString("id_token").split("\\.").length);
        long expiresIn = json.getLongValue("expires_in");
        // Allows up to 100 s between issue and check; for example, 3600 issued and 3542 read
        // passes. The value is shown if the check fails.
        assertTrue(expiresIn + " s", expiresIn > 3500 && expiresIn <= 3600);
    }

    @Test
    public void signInThroughDiscoveryReportsTokens() throws Exception {
        useDiscovery();
        checkTokens(signIn());
    }

    @Test
    public void signInThroughEndpointsReportsTokens() throws Exception {
        useEndpoints();
        checkTokens(signIn());
    }

    @Test
    public void startFailureAndCancelsInLoginActivity() throws Exception {
        Outcome outcome = new Outcome();
        // No discovery or endpoints are set yet, so the SDK reports 100 and starts no screen.
        sdk.getAuthenticationIntent(host, outcome);
        assertEquals("100:start authorization failed", outcome.value);
        assertNull(shadowOf(host).getNextStartedActivity());

        useEndpoints();
        // Each screen is cancelled once its browser request is out, so no request is left in flight.
        Outcome back = new Outcome();
        ActivityController<LoginActivity> login = startLogin(back);
        Browser.awaitRequest(login.get());
        // Three ways out (back press, action bar back button, cancel button), each reported as -2.
        login.get().onBackPressed();
        assertTrue(back.value.startsWith("-2:"));
        Outcome barBack = new Outcome();
        login = startLogin(barBack);
        Browser.awaitRequest(login.get());
        checkScreen(login.get()).performClick();
        assertTrue(barBack.value.startsWith("-2:"));
        Outcome button = new Outcome();
        login = startLogin(button);
        Browser.awaitRequest(login.get());
        login.get().findViewById(R.id.cancel_button).performClick();
        assertTrue(button.value.startsWith("-2:"));

        Outcome browserClosed = new Outcome();
        login = startLogin(browserClosed);
        ShadowActivity.IntentForResult request = Browser.awaitRequest(login.get());
        // A closed browser is also reported as -2, and LoginActivity finishes.
        Instrumentation.ActivityResult result = Browser.cancel(request.intent);
        shadowOf(login.get()).receiveResult(request.intent, result.getResultCode(), result.getResultData());
        assertTrue(browserClosed.value.startsWith("-2:"));
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void refusedAuthorizationShowsErrorAndCancelReportsMinus4() throws Exception {
        useEndpoints();
        // An empty scope is left out of the request, and the server answers with an error redirect.
        sdk.setAuthorizationScope("");
        Outcome outcome = new Outcome();
        ActivityController<LoginActivity> login = startLogin(outcome);
        ShadowActivity.IntentForResult request = Browser.awaitRequest(login.get());
        ActivityController<TokenActivity> screen = toTokenActivity(login, request, Browser.complete(request.intent));
        // Turned while the error shows: the screen comes back with no user info saved.
        TokenActivity token = screen.recreate().get();
        TextView status = token.findViewById(R.id.textView_status_info);
        // The error text shows on the recreated screen, yet nothing is reported until the user
        // leaves.
        assertEquals(token.getString(R.string.acesstoken_error), status.getText().toString());
        assertNull(outcome.value);
        // Leaving through the back button reports -4 and finishes the screen.
        checkScreen(token).performClick();
        assertTrue(outcome.value.startsWith("-4:"));
        assertTrue(token.isFinishing());
    }

    @Test
    public void refusedCodeShowsErrorAndCancelReportsMinus5() throws Exception {
        useEndpoints();
        Outcome outcome = new Outcome();
        ActivityController<LoginActivity> login = startLogin(outcome);
        ShadowActivity.IntentForResult request = Browser.awaitRequest(login.get());
        Instrumentation.ActivityResult result = Browser.complete(request.intent);
        // Someone else redeems the one-time code first.
        String code = AuthorizationResponse.fromIntent(result.getResultData()).authorizationCode;
        HttpURLConnection connection = (HttpURLConnection) new URL(
                server.baseUri() + LocalOidcServer.TOKEN_PATH).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("grant_type=authorization_code&client_id=client-1&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // The server refuses this request with 400; TokenActivity's later exchange of the same
        // code then fails as well.
        assertEquals(400, connection.getResponseCode());

        TokenActivity token = toTokenActivity(login, request, result).get();
        // Waits until TokenActivity has tried the exchange before reading its status text.
        Browser.await(() -> token.exchangeAttempted ? token : null);
        TextView status = token.findViewById(R.id.textView_status_info);
        assertEquals(token.getString(R.string.acesstoken_error), status.getText().toString());
        assertNull(outcome.value);
        // A back press after the failed exchange reports -5.
        token.onBackPressed();
        assertTrue(outcome.value.startsWith("-5:"));
    }

    @Test
    public void configurationChangedDuringSignInSignsOutAndRestarts() throws Exception {
        useEndpoints();
        Outcome first = new Outcome();
        ActivityController<LoginActivity> login = startLogin(first);
        ShadowActivity.IntentForResult request = Browser.awaitRequest(login.get());
        Instrumentation.ActivityResult result = Browser.complete(request.intent);
        // The host starts again with another scope while the first answer is on its way back.
        sdk.setAuthorizationScope("openid profile");
        sdk.getAuthenticationIntent(host, new Outcome());
        // Consumes the second LoginActivity so that the restart below is the next started
        // activity.
        shadowOf(host).getNextStartedActivity();

        ActivityController<TokenActivity> token = toTokenActivity(login, request, result);
        // TokenActivity finishes in onCreate, so toTokenActivity returned it unstarted.
        assertTrue(token.get().isFinishing());
        Intent restart = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // The first callback never hears of the abandoned sign-in.
        assertNull(first.value);
    }

    LogoutActivity startLogout(Outcome outcome) {
        sdk.endSession(host, outcome);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume, which sends the end-session request to the
        // browser.
        return Robolectric.buildActivity(LogoutActivity.class, intent).setup().get();
    }

    String endSessionInBrowser() throws Exception {
        Outcome outcome = new Outcome();
        LogoutActivity logout = startLogout(outcome);
        ShadowActivity.IntentForResult request = Browser.awaitRequest(logout);
        // Checked once the browser request is out, so the screen is fully set up.
        checkScreen(logout);
        Instrumentation.ActivityResult result = Browser.complete(request.intent);
        shadowOf(logout).receiveResult(request.intent, result.getResultCode(), result.getResultData());
        assertTrue(logout.isFinishing());
        return outcome.value;
    }

    @Test
    public void endSessionWithLocalConfigurationReportsResult() throws Exception {
        useEndpoints();
        // A completed end session reports {"code":200}.
        assertEquals("{\"code\":200}", endSessionInBrowser());

        Outcome closed = new Outcome();
        LogoutActivity logout = startLogout(closed);
        ShadowActivity.IntentForResult request = Browser.awaitRequest(logout);
        Instrumentation.ActivityResult result = Browser.cancel(request.intent);
        shadowOf(logout).receiveResult(request.intent, result.getResultCode(), result.getResultData());
        // A cancelled browser here is reported as failure 100, not as the -2 used for the back
        // button.
        assertEquals("100:end session error", closed.value);

        Outcome back = new Outcome();
        logout = startLogout(back);
        Browser.awaitRequest(logout);
        checkScreen(logout).performClick();
        assertTrue(back.value.startsWith("-2:"));
    }

    @Test
    public void endSessionWithDiscoveryReportsResult() throws Exception {
        useDiscovery();
        // Discovery gives the same end-session result as explicit endpoints.
        assertEquals("{\"code\":200}", endSessionInBrowser());
    }
}
