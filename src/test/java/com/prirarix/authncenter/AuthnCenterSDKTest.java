/*
 * Drives AuthnCenterSDK's setters and session calls and checks their effects through
 * AuthConfiguration, BrowserHelper, TokenRequestManager and AuthStateManager. The SDK's setters
 * write into the configuration object it holds, and the helpers read that same object to build
 * URIs, pick a browser and decide whether logout or authorization can start. setUp calls Sdk.reset
 * and builds a new SDK on a fresh activity for each test, and Browser.install adds browser
 * packages for the helpers to find. Some tests reach into static fields such as
 * TokenRequestManager.instance and AuthStateManager.instanceRef to observe or force state
 * directly.
 */
package com.prirarix.authncenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.ConnectionBuilderHolder;
import app.auth.TokenRequestManager;
import app.auth.core.BrowserHelper;

import com.alibaba.fastjson.JSON;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import testsupport.Browser;
import testsupport.Sdk;

/** Configuration and session calls of AuthnCenterSDK, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AuthnCenterSDKTest {

    static final String IDP = "https://idp.example";
    static final String REDIRECT = "com.prirarix.authncenter:/oauth2redirect";

    Activity context;
    AuthnCenterSDK sdk;

    @Before
    public void setUp() {
        Sdk.reset();
        context = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new AuthnCenterSDK(context);
    }

    /** The four base settings plus the discovery URI: complete. */
    void configureBase() {
        sdk.setClientId("client-1");
        sdk.setRedirectUri(REDIRECT);
        sdk.setAuthorizationScope("openid");
        sdk.setEndSessionRedirectUri(IDP + "/logout");
        sdk.setDiscoveryUri(IDP + "/.well-known/openid-configuration");
    }

    @Test
    public void configureReachesItsReaders() {
        // The configuration is fetched once and checked after later setters, which shows the
        // setters write into this object rather than replacing it.
        AuthConfiguration config = sdk.configuration;
        sdk.setClientId("client-1");
        sdk.setRedirectUri(REDIRECT);
        sdk.setAuthorizationScope("openid");
        sdk.setEndSessionRedirectUri(IDP + "/logout");
        sdk.setEndSessionEndpoint(IDP + "/endsession");
        // Logout becomes available once the end-session redirect and endpoint are set, before any
        // authorization endpoint exists.
        assertTrue(config.isLogoutAvailable());
        sdk.setAuthorizationEndpointUri(IDP + "/authorize");
        sdk.setAuthorizationTokenEndpointUri(IDP + "/token");
        // Authorization and token endpoints are not enough without a discovery URI; the
        // registration endpoint completes the set.
        assertFalse(config.isValid());
        sdk.setRegistrationEndpointUri(IDP + "/register");
        assertTrue(config.isValid());
        sdk.setUserInfoEndpointUri(IDP + "/userinfo");
        sdk.setLaunchScheme("myapp");
        // setLaunchScheme produces this query suffix: the scheme, the host package and the
        // platform, in that order.
        String suffix = "?launch=myapp&jumpfrom=" + context.getPackageName() + "&platform=android";
        // The web URI starts from the end-session redirect and ends with inner_method=2. The app
        // URI starts from the redirect URI with inner_method=1, and the launch URI starts from the
        // authorization endpoint with no inner_method.
        assertEquals(IDP + "/logout" + suffix + "&inner_method=2", BrowserHelper.buildWebUri(context).toString());
        assertEquals(REDIRECT + suffix + "&inner_method=1", BrowserHelper.buildAppUri(context).toString());
        assertEquals(IDP + "/authorize" + suffix, BrowserHelper.buildLaunchUri(context).toString());

        sdk.setHttpsRequired(false);
        // With HTTPS not required, the configuration returns the builder held in
        // ConnectionBuilderHolder.
        assertSame(ConnectionBuilderHolder.connectionBuilder, config.getConnectionBuilder());
        Browser.install("org.example.browser", false);
        Browser.install("com.android.chrome", true);
        sdk.setDefaultBrowser("org.example.browser", false);
        // In non-strict mode the configured package is chosen even though it lacks custom-tab
        // support and another installed browser has it.
        assertEquals("org.example.browser", BrowserHelper.findCustomTabBrowser(context).packageName);

        // A JSON array replaces the permissions; null, an empty array and bad JSON keep them.
        sdk.setJsAPIPermissions("[\"https://a.example\",\"https://b.example:8443\"]");
        sdk.setJsAPIPermissions("[]");
        sdk.setJsAPIPermissions(null);
        sdk.setJsAPIPermissions("[\"https://c.example\"");
        assertArrayEquals(new String[] {"https://a.example", "https://b.example:8443"}, config.jsApiPermissions);
        sdk.enableLog(false);
        sdk.setLogPath("/data/log");
        // getLogStutas reflects enableLog, and the log path reads back as it was given.
        assertFalse(sdk.getLogStutas());
        assertEquals("/data/log", sdk.getLogPath());

        sdk.setAuthorizationScene(AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        // The EmbeddedWebView scene makes the authentication call start AuthnWebViewActivity
        // rather than a browser.
        sdk.getAuthenticationIntent(context, new BrowserSceneTest.Outcome());
        assertEquals(AuthnWebViewActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getBrowserSelectorsListsInstalledBrowsers() {
        // With no browser installed, the result is an empty JSON array, not null.
        assertEquals("[]", sdk.getBrowserSelectors(context));
        Browser.install("org.example.browser", false);
        Browser.install("com.android.chrome", true);
        HashSet<String> found = new HashSet<>();
        for (Object entry : JSON.parseArray(sdk.getBrowserSelectors(context))) {
            com.alibaba.fastjson.JSONObject browser = (com.alibaba.fastjson.JSONObject) entry;
            found.add(browser.getString("packagename") + " " + browser.getBoolean("isCustomTab")
                    + " " + browser.getString("version"));
        }
        // A custom-tab browser appears twice, once with isCustomTab true and once false, while a
        // plain browser appears only with false.
        assertEquals(new HashSet<>(Arrays.asList("org.example.browser false 1.0",
                "com.android.chrome true 1.0", "com.android.chrome false 1.0")), found);
    }

    @Test
    public void stopAuthorizationEndsThePendingTokenRequest() {
        configureBase();
        BrowserSceneTest.Outcome outcome = new BrowserSceneTest.Outcome();
        sdk.getAuthenticationIntent(context, outcome);
        // getAuthenticationIntent creates TokenRequestManager.instance with a running executor;
        // the reference is kept here because stopAuthorization clears the static field.
        ExecutorService executor = TokenRequestManager.instance.executor;
        assertFalse(executor.isShutdown());
        sdk.stopAuthorization(context);
        assertNull(TokenRequestManager.instance);
        assertTrue(executor.isShutdown());
        // The callback is never invoked when authorization is stopped.
        assertNull(outcome.value);
    }

    @Test
    public void endSessionClearsTokensButKeepsRegistration() {
        AuthorizationServiceConfiguration service = new AuthorizationServiceConfiguration(
                Uri.parse(IDP + "/authorize"), Uri.parse(IDP + "/token"));
        Uri redirect = Uri.parse(REDIRECT);
        // Builds a signed-in state step by step: a registration response for the client id, then
        // an authorization code, then a bearer token, after which isAuthorized is true.
        AuthState signedIn = new AuthState(service);
        signedIn.update(new RegistrationResponse.Builder(new RegistrationRequest.Builder(
                service, Collections.singletonList(redirect)).build()).setClientId("client-1").build());
        AuthorizationResponse authorization = new AuthorizationResponse.Builder(new AuthorizationRequest.Builder(
                service, "client-1", ResponseTypeValues.CODE, redirect).build()).setAuthorizationCode("c").build();
        signedIn.update(authorization, null);
        signedIn.update(new TokenResponse.Builder(authorization.createTokenExchangeRequest())
                .setTokenType("Bearer").setAccessToken("token-1").build(), null);
        assertTrue(signedIn.isAuthorized());
        // Written to storage so that endSession works on persisted state, not only on this object.
        AuthStateManager.getInstance(context).writeState(signedIn);

        configureBase();
        sdk.setAuthorizationScene(AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        BrowserSceneTest.Outcome embedded = new BrowserSceneTest.Outcome();
        sdk.endSession(context, embedded);
        // In the embedded scene, endSession answers at once with ret 200 and starts no activity.
        assertEquals("{\"ret\":200}", embedded.value);
        assertNull(shadowOf(context).getNextStartedActivity());
        // Read back from storage, as after a restart.
        AuthStateManager.instanceRef = new WeakReference<>(null);
        AuthState stored = AuthStateManager.getInstance(context).getCurrent();
        assertFalse(stored.isAuthorized());
        assertNull(stored.getAccessToken());
        // The tokens are gone, while the registration response and the service configuration
        // remain in storage.
        assertEquals("client-1", stored.getLastRegistrationResponse().clientId);
        assertEquals(IDP + "/token", stored.getAuthorizationServiceConfiguration().tokenEndpoint.toString());

        // BROWSER: LogoutActivity only for a complete configuration.
        sdk.setAuthorizationScene(AuthnCenterInterface.AuthorizationScene.BROWSER);
        // A null client id leaves the configuration incomplete, and the BROWSER scene then starts
        // nothing.
        sdk.configuration.clientId = null;
        sdk.endSession(context, new BrowserSceneTest.Outcome());
        assertNull(shadowOf(context).getNextStartedActivity());
        sdk.setClientId("client-1");
        sdk.endSession(context, new BrowserSceneTest.Outcome());
        assertEquals(LogoutActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configurationRules() {
        // A bare configuration lets each validity rule be checked without going through the SDK's
        // setters.
        AuthConfiguration config = new AuthConfiguration(context);
        config.clientId = "client-1";
        config.scope = "openid";
        config.setRedirectUri(REDIRECT);
        config.setEndSessionRedirectUri(IDP + "/logout");
        config.setTokenEndpoint(IDP + "/token");
        // A token endpoint alone is not valid; adding a discovery URI is enough.
        assertFalse(config.isValid());
        config.setDiscoveryUri(IDP + "/.well-known/openid-configuration");
        assertTrue(config.isValid());
        config.discoveryUri = null;
        config.setAuthorizationEndpoint(IDP + "/authorize");
        config.setRegistrationEndpoint(IDP + "/register");
        // Without discovery, the authorization and registration endpoints, together with the token
        // endpoint, also pass.
        assertTrue(config.isValid());
        config.endSessionRedirectUri = null;
        // Both of the valid forms above require the end-session redirect URI.
        assertFalse(config.isValid());

        // No hash anywhere counts as a change; then only a different accepted hash does.
        assertTrue(config.hasConfigChanged());
        config.configHash = "1";
        // The accepted hash is read from preferences under "lastHash"; commit() writes
        // synchronously, so the next check sees it.
        config.mPreferences.edit().putString("lastHash", "1").commit();
        assertFalse(config.hasConfigChanged());
        config.configHash = "2";
        assertTrue(config.hasConfigChanged());
        // a new process: a hash was accepted before, none is set yet
        config.configHash = null;
        assertTrue(config.hasConfigChanged());

        ArrayList<String> origins = new ArrayList<>();
        config.addOrigin("https://idp.example:8443/login?x=1", origins);
        config.addOrigin("HTTPS://IDP.EXAMPLE:8443/other", origins);
        config.addOrigin("http://127.0.0.1/path", origins);
        config.addOrigin("not a url", origins);
        // Each origin keeps scheme, host and port and drops path and query. The upper-case repeat
        // counts as the same origin and is not added, text that is not a URL is skipped, and a URL
        // without a port gives scheme and host only.
        assertEquals(Arrays.asList("https://idp.example:8443", "http://127.0.0.1"), origins);
    }

    @Test
    public void findCustomTabBrowserPrefersConfiguredThenVendorThenFallbackList() {
        Browser.install("org.example.browser", false);
        Browser.install("com.vivo.browser", true);
        Browser.install("com.microsoft.emmx", true);
        Browser.install("com.android.chrome", true);
        // The configured package counts only when its custom-tab support equals strict mode.
        sdk.setDefaultBrowser("org.example.browser", false);
        // Non-strict mode with a configured package that lacks custom-tab support still returns
        // that package, with useCustomTab false.
        assertFalse(BrowserHelper.findCustomTabBrowser(context).useCustomTab);
        sdk.setDefaultBrowser("org.example.browser", true);
        // In strict mode the configured package fails the match, and with no manufacturer
        // preference the fallback list decides, even though another installed package also
        // supports custom tabs.
        assertEquals("com.android.chrome", BrowserHelper.findCustomTabBrowser(context).packageName);
        ShadowBuild.setManufacturer("VIVO");
        // Once the manufacturer is set, that manufacturer's installed browser wins over the
        // fallback list.
        assertEquals("com.vivo.browser", BrowserHelper.findCustomTabBrowser(context).packageName);
        sdk.setDefaultBrowser("com.microsoft.emmx", true);
        // A configured package that supports custom tabs, in strict mode, wins over the
        // manufacturer's browser.
        assertEquals("com.microsoft.emmx", BrowserHelper.findCustomTabBrowser(context).packageName);
    }
}
