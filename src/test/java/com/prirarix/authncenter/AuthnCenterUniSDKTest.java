/*
 * Tests the uni-app module AuthnCenterUniSDK the way the runtime drives it. Each test gets a
 * module bound to an SDKInstance that wraps a Robolectric host activity, passes it fastjson option
 * objects, and collects whatever the module hands to JavaScript in a list through a UniJSCallback.
 * ShadowUniModule replaces the base class's onActivityResult so the test can see which request
 * codes are passed upward. setUp resets the SDK before each test. tearDown releases the
 * TokenRequestManager and stops the local OIDC server if one was started. awaitResult bridges the
 * asynchronous callbacks by idling the main looper and polling the result list.
 */
package com.prirarix.authncenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.ConnectionBuilderHolder;
import app.auth.TokenRequestManager;
import app.auth.core.BrowserHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;
import com.prirarix.authncenter.AuthnUI.TokenActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;

import oidc.LocalOidcServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Browser;
import testsupport.Sdk;

/** The module called as the uni-app runtime calls it: mUniSDKInstance set, fastjson options. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthnCenterUniSDKTest.ShadowUniModule.class,
        instrumentedPackages = "io.dcloud.feature.uniapp.common")
public class AuthnCenterUniSDKTest {
    /**
     * Passed as launchSheme, and the prefix of both redirect URIs; the expected launch query in
     * the scene test is built from it too.
     */
    private static final String SCHEME = "com.prirarix.authncenter";
    private static final String REDIRECT = SCHEME + ":/oauth2redirect";
    /**
     * End-session redirect; buildWebUri is expected to start with it, while buildAppUri starts
     * with REDIRECT.
     */
    private static final String SIGNED_OUT = SCHEME + ":/signed-out";

    /** Records the results the module hands on to the runtime's base class. */
    @Implements(value = UniModule.class, isInAndroidSdk = false)
    public static class ShadowUniModule {
        /**
         * Static, so it outlives a single test; stopAuthorizationAndActivityResults clears it
         * before asserting.
         */
        static final List<Integer> forwarded = new ArrayList<>();

        @Implementation
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the request code is kept, as that is all the test compares.
            forwarded.add(requestCode);
        }
    }

    /**
     * Kept in arrival order; awaitResult and the direct remove(0) calls always take the oldest
     * entry.
     */
    private final List<Object> results = new ArrayList<>(); // what JavaScript receives
    /**
     * Every invocation of the callback appends its argument, so one list captures each answer the
     * module sends.
     */
    private final UniJSCallback callback = results::add;
    private LocalOidcServer server;
    private Activity host;
    private AuthnCenterUniSDK module;

    @Before
    public void setUp() {
        Sdk.reset();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        module = new AuthnCenterUniSDK();
        // Set as the runtime would set it; initContextNeedsAnActivityContext shows that
        // initContext needs this instance to wrap an activity.
        module.mUniSDKInstance = new UniModule.SDKInstance(host);
    }

    @After
    public void tearDown() {
        // Runs even when no server was started, because getAuthenticationIntent can leave a
        // manager behind, as in stopAuthorizationAndActivityResults.
        TokenRequestManager.release();
        // Null in tests that never start a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Every endpoint sits under base, and the keys are kept exactly as the module reads them,
     * including launchSheme. The tests pass scene 1 to sign in on the in-app web page; for
     * endSession they pass 0 to get the browser's LogoutActivity.
     */
    private JSONObject options(String base, int scene) {
        return new JSONObject()
                .fluentPut("clientId", "uni-client")
                .fluentPut("redirectUrl", REDIRECT)
                .fluentPut("endSessionRedirectUrl", SIGNED_OUT)
                .fluentPut("authorizationScope", "openid profile")
                .fluentPut("authorizationEndpointUrl", base + LocalOidcServer.AUTHORIZATION_PATH)
                .fluentPut("authorizationTokenEndpointUrl", base + LocalOidcServer.TOKEN_PATH)
                .fluentPut("userInfoEndpointUri", base + LocalOidcServer.USERINFO_PATH)
                .fluentPut("endSessionEndpoint", base + LocalOidcServer.END_SESSION_PATH)
                .fluentPut("discoveryUri", base + LocalOidcServer.DISCOVERY_PATH)
                .fluentPut("launchSheme", SCHEME)
                .fluentPut("https", false)
                .fluentPut("authorizationScene", scene);
    }

    /**
     * Up to 200 rounds of 50 ms each, about ten seconds, before the test fails. Each round idles
     * the main looper first so callbacks posted to the main thread are delivered before the list
     * is checked.
     */
    private JSONObject awaitResult() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!results.isEmpty()) {
                return (JSONObject) results.remove(0);
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no result reached the callback");
        return null;
    }

    /**
     * One module has no SDKInstance and another wraps only the application context. initContext
     * leaves AuthConfiguration unset for both, and setTheme then throws NullPointerException.
     */
    @Test
    public void initContextNeedsAnActivityContext() {
        JSONObject theme = new JSONObject().fluentPut("actionBarColor", 1);
        AuthnCenterUniSDK noInstance = new AuthnCenterUniSDK();
        noInstance.initContext();
        AuthnCenterUniSDK appContext = new AuthnCenterUniSDK();
        appContext.mUniSDKInstance = new UniModule.SDKInstance(host.getApplicationContext());
        appContext.initContext();
        assertNull(AuthConfiguration.instanceRef.get());
        assertThrows(NullPointerException.class, () -> noInstance.setTheme(theme, callback));
        assertThrows(NullPointerException.class, () -> appContext.setTheme(theme, callback));

        // Only the module whose instance wraps the host activity creates the configuration, and
        // setTheme on it completes.
        module.initContext();
        assertNotNull(AuthConfiguration.instanceRef.get());
        module.setTheme(theme, callback);
    }

    @Test
    public void setThemeColoursTheScreens() {
        module.initContext();
        // ARGB ints under the module's keys actionBarColor and stutasColor.
        module.setTheme(new JSONObject().fluentPut("actionBarColor", 0xFF112233)
                .fluentPut("stutasColor", 0xFF445566), callback);
        // TokenActivity opens its page only for the configuration the last sign-in accepted.
        AuthConfiguration config = AuthConfiguration.getInstance(host);
        config.configHash = "accepted";
        // Both sides get the same value. commit writes synchronously, so the preference is in
        // place before the screen is built.
        config.mPreferences.edit().putString("lastHash", "accepted").commit();

        // create() alone is enough to read the action bar and status bar colours set from the
        // theme.
        TokenActivity screen = Robolectric.buildActivity(TokenActivity.class).create().get();
        Object actionBar = screen.findViewById(androidx.appcompat.R.id.action_bar_container);
        // The container's background is read by reflection from its mBackground field.
        ColorDrawable background = ReflectionHelpers.getField(actionBar, "mBackground");
        assertEquals(0xFF112233, background.getColor());
        assertEquals(0xFF445566, screen.getWindow().getStatusBarColor());
    }

    @Test
    public void getAuthenticationIntentSignsInInTheChosenScene() throws Exception {
        server = new LocalOidcServer().start();
        String base = server.baseUri();
        module.initContext();
        // Empty options carry no client or endpoints, so the module answers with code 100.
        module.getAuthenticationIntent(new JSONObject(), callback);
        assertEquals(100, awaitResult().getIntValue("code"));

        // An installed browser that does not support custom tabs, chosen below through
        // defaultbrowser.
        Browser.install("org.example.browser", false);
        module.getAuthenticationIntent(options(base, 1).fluentPut("defaultbrowser", new JSONObject()
                .fluentPut("packagename", "org.example.browser").fluentPut("useCustomTab", false)), callback);
        AuthConfiguration config = AuthConfiguration.getInstance(host);
        // Query appended to the built URIs. For example, REDIRECT + launch + "&inner_method=1" is
        // the app URI, while the web URI uses SIGNED_OUT with inner_method=2.
        String launch = "?launch=" + SCHEME + "&jumpfrom=" + host.getPackageName() + "&platform=android";
        assertEquals(SIGNED_OUT + launch + "&inner_method=2", BrowserHelper.buildWebUri(host).toString());
        assertEquals(REDIRECT + launch + "&inner_method=1", BrowserHelper.buildAppUri(host).toString());
        assertSame(ConnectionBuilderHolder.connectionBuilder, config.getConnectionBuilder());
        // The chosen package is reported even though useCustomTab is false.
        assertEquals("org.example.browser", BrowserHelper.findCustomTabBrowser(host).packageName);
        assertEquals(Uri.parse(base + LocalOidcServer.USERINFO_PATH), config.userInfoEndpoint);

        // Scene 1 starts the in-app web page, not a browser.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthnWebViewActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the lifecycle so the page loads its URL, asserted next as the authorization
        // endpoint plus the launch query alone.
        AuthnWebViewActivity page = Robolectric.buildActivity(AuthnWebViewActivity.class, started).setup().get();
        assertEquals(base + LocalOidcServer.AUTHORIZATION_PATH + launch,
                shadowOf(page.webView).getLastLoadedUrl());

        // The sign-in page runs the authorization itself (no PKCE) and posts the code it got.
        HttpURLConnection authorize = (HttpURLConnection) new URL(base + LocalOidcServer.AUTHORIZATION_PATH
                + "?response_type=code&client_id=uni-client&scope=openid&redirect_uri="
                + URLEncoder.encode(REDIRECT, "UTF-8")).openConnection();
        // Without this, the client would follow the redirect to the custom scheme; the code is
        // read from the Location header instead.
        authorize.setInstanceFollowRedirects(false);
        String code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code");
        // Same shape the page posts: a type plus a request carrying launch and the code.
        String message = new JSONObject().fluentPut("type", "setAuthnSuccess").fluentPut("request",
                new JSONObject().fluentPut("launch", SCHEME).fluentPut("code", code)).toJSONString();
        // The bridge answers https pages only, as a deployed sign-in page is.
        page.passkeyWebListener.onPostMessage(page.webView, new WebMessageCompat(message),
                Uri.parse("https://127.0.0.1"), true, new JavaScriptReplyProxy() {
                    // Replies are ignored; the test checks only what reaches the callback.
                    @Override public void postMessage(String reply) { }
                    @Override public void postMessage(byte[] reply) { }
                });
        // The token exchange answers asynchronously, so awaitResult polls for it.
        JSONObject signedIn = awaitResult();
        assertEquals(0, signedIn.getIntValue("code"));
        assertFalse(signedIn.getString("access_token").isEmpty());
        assertTrue(page.isFinishing());

        // Ending the session in this scene clears the tokens, keeps the endpoints and answers at once.
        module.endSession(new JSONObject().fluentPut("authorizationScene", 1), callback);
        // This answer uses ret and msg, unlike the code-based answers of sign-in.
        assertEquals(JSONObject.parseObject("{\"ret\":200,\"msg\":\"end session ok\"}"), results.remove(0));
        AuthState state = AuthStateManager.getInstance(host).getCurrent();
        assertFalse(state.isAuthorized());
        // The end-session endpoint from the options survives the sign-out.
        assertEquals(Uri.parse(base + LocalOidcServer.END_SESSION_PATH),
                state.getAuthorizationServiceConfiguration().endSessionEndpoint);
    }

    @Test
    public void endSessionInTheBrowserSceneReportsTheLogoutScreensResult() throws Exception {
        // Registered as supporting custom tabs, as getBrowserSelectors then reports.
        Browser.install("com.android.chrome", true);
        server = new LocalOidcServer().start();
        module.initContext();
        // The answer is a JSONArray with one object per browser holding packagename, isCustomTab
        // and version.
        module.getBrowserSelectors(new JSONObject(), callback);
        assertEquals(JSONObject.parseObject("{\"packagename\":\"com.android.chrome\",\"isCustomTab\":true,"
                + "\"version\":\"1.0\"}"), ((JSONArray) results.remove(0)).get(0));

        // endSession is passed only the scene, so this test signs in first to give the module its
        // endpoints.
        module.getAuthenticationIntent(options(server.baseUri(), 1), callback);
        shadowOf(host).getNextStartedActivity(); // the sign-in page, left unopened
        // Scene 0 starts LogoutActivity instead of answering at once.
        module.endSession(new JSONObject().fluentPut("authorizationScene", 0), callback);
        Intent started = shadowOf(host).getNextStartedActivity();
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = Browser.awaitRequest(logout);
        Instrumentation.ActivityResult result = Browser.complete(request.intent);
        // Delivering the browser's result is what makes the module report {"code":200}, read at
        // once without waiting.
        shadowOf(logout).receiveResult(request.intent, result.getResultCode(), result.getResultData());
        assertEquals(JSONObject.parseObject("{\"code\":200}"), results.remove(0));
    }

    @Test
    public void stopAuthorizationAndActivityResults() {
        module.initContext();
        // Nothing listens at this address; only the pending manager is needed.
        module.getAuthenticationIntent(options("http://127.0.0.1", 1), callback);
        // Captured first, because stopAuthorization clears the static field.
        TokenRequestManager pending = TokenRequestManager.instance;
        module.stopAuthorization(new JSONObject(), callback);
        assertNull(TokenRequestManager.instance);
        assertTrue(pending.executor.isShutdown());
        // Stopping shuts the executor down and sends nothing to JavaScript.
        assertTrue(results.isEmpty());

        ShadowUniModule.forwarded.clear();
        // The module's own request code is consumed; only AuthnCenterSDK's code reaches the base
        // class.
        module.onActivityResult(AuthnCenterUniSDK.REQUEST_CODE, Activity.RESULT_OK, null);
        module.onActivityResult(AuthnCenterSDK.REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(List.of(AuthnCenterSDK.REQUEST_CODE), ShadowUniModule.forwarded);
    }
}
