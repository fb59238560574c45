/*
 * Checks the embedded WebView scene from the host's side. Each test gets a fresh EmbeddedHost,
 * whose server and SDK state tearDown clears. The tests cover how launch wires the WebView client
 * and the FIDO2 handler, how the redirect becomes a token result or a failure code, how tel and
 * mailto links leave the WebView, how the injected page script pairs replies with promises, the
 * user-cancel path for native and uni-app hosts, and dialling after the phone permission result.
 */
package app.authn.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import app.auth.AuthConfiguration;
import app.auth.core.BrowserHelper;
import app.auth.core.Fido2Handler;
import app.auth.core.OppoFido2Handler;

import com.prirarix.authncenter.AuthnCenterUniSDK;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import testsupport.PageScript;

/** The EmbeddedWebView scene as a host app starts it: the page, its redirect and its links. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedSceneTest {
    /**
     * JUnit makes a new instance per test, so each test has its own server and callback lists.
     */
    private final EmbeddedHost host = new EmbeddedHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launchLoadsSignInPageWithClientAndDeviceHandler() {
        AuthnWebViewActivity activity = host.launch();
        // Must be the URL the WebView loaded last and must carry the launch scheme as a parameter.
        String launchUri = BrowserHelper.buildLaunchUri(activity).toString();
        assertTrue(launchUri, launchUri.startsWith(host.server.baseUri() + "/authorize?launch=" + EmbeddedHost.LAUNCH));
        assertEquals(launchUri, shadowOf(activity.webView).getLastLoadedUrl());
        // The client holds the same listener, activity, configuration and WebView as the activity.
        AuthnWebViewClient client = (AuthnWebViewClient) shadowOf(activity.webView).getWebViewClient();
        assertSame(activity.passkeyWebListener, client.listener);
        assertSame(activity, client.activity);
        assertSame(AuthConfiguration.getInstance(activity), client.config);
        assertSame(activity.webView, client.webView);
        // With the manufacturer left at the test default, the activity picks OppoFido2Handler and
        // attaches itself and the listener to it.
        assertTrue(activity.authnHandler instanceof OppoFido2Handler);
        assertSame(activity, activity.authnHandler.activity);
        assertSame(activity.passkeyWebListener, activity.authnHandler.helper);

        EmbeddedHost.RecordingHandler handler = new EmbeddedHost.RecordingHandler();
        activity.authnHandler = handler;
        // The activity forwards results to whatever authnHandler holds, so the recording handler
        // sees request 1 with RESULT_OK (-1).
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals("[1/-1]", handler.results.toString());
        // a redirect AppAuth cannot read gives no response
        assertNull(activity.extractResponseData(Uri.parse(EmbeddedHost.REDIRECT + "?code=c&expires_in=soon")));

        // The handler is chosen at launch, so a second launch after setting the manufacturer gets
        // Fido2Handler.
        ShadowBuild.setManufacturer("HUAWEI");
        AuthnWebViewActivity hms = host.launch();
        assertTrue(hms.authnHandler instanceof Fido2Handler);
        assertSame(hms, hms.authnHandler.activity);
        assertSame(hms.passkeyWebListener, hms.authnHandler.helper);
    }

    @Test
    public void redirectExchangesCodeOrReportsFailure() throws Exception {
        // the server refuses the request: an error redirect
        AuthnWebViewActivity activity = host.launch();
        // The server refuses response_type token and redirects with an error.
        String error = host.authorize("token");
        assertTrue(error, error.startsWith(EmbeddedHost.REDIRECT + "?error="));
        // true means the WebView does not load the redirect. The activity reports -100 to the host
        // and finishes.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, error));
        assertTrue(host.failures.toString(), host.failures.get(0).startsWith("-100 "));
        assertTrue(activity.isFinishing());

        // a redirect with neither code nor error
        activity = host.launch();
        // A bare redirect with neither code nor error is reported as -101, the second failure.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, EmbeddedHost.REDIRECT));
        assertTrue(host.failures.toString(), host.failures.get(1).startsWith("-101 "));

        // the page ran the authorization itself: its code is exchanged at the token endpoint,
        // whose answer gives no lifetime
        host.server.accessTokenLifetime = null;
        activity = host.launch();
        String redirect = host.authorize("code");
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, redirect));
        // The exchange finishes off the main thread, so the test waits until a third result
        // arrives; the count of two failures then shows it was a success.
        assertTrue(EmbeddedHost.await(() -> host.successes.size() + host.failures.size() > 2));
        assertEquals(2, host.failures.size());
        JSONObject result = new JSONObject(host.successes.get(0));
        assertEquals(0, result.getInt("code"));
        assertFalse(result.getString("access_token").isEmpty());
        // The id token has the three dot-separated parts of a JWT.
        assertEquals(3, result.getString("id_token").split("\\.").length);
        assertFalse(result.has("expires_in"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telMailtoLeaveTheWebViewOthersLoadInIt() {
        AuthnWebViewActivity activity = host.launch();
        AuthnWebViewClient client = activity.webViewClient;
        WebView view = activity.webView;
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        // Without CALL_PHONE the tel link asks for it with request code 1.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // only the permission dialog opens, no dialer
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once granted, the same link opens the dialer with the tel URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com?subject=sign-in"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto URI, query included, goes to ACTION_SENDTO unchanged.
        assertEquals("mailto:help@example.com?subject=sign-in", mail.getDataString());

        // no app takes them: a toast, and the WebView still does not load them
        shadowOf(host.app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com"));
        assertEquals("系统没有邮件应用", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("系统没有电话应用", ShadowToast.getTextOfLatestToast());

        // An https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://sign.example/next"));
        client.onPageStarted(view, "https://sign.example/next", null);
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // onPageStarted injects the script, which listens for replies on __webauthn_interface__.
        assertTrue(script.contains("__webauthn_interface__.addEventListener('message', onReply)"));
    }

    @Test
    public void pageScriptSettlesEachHookOnItsOwnReply() throws Exception {
        AuthnWebViewActivity activity = host.launch();
        // The recording handler keeps create and get from reaching a device.
        activity.authnHandler = new EmbeddedHost.RecordingHandler();
        activity.webViewClient.onPageStarted(activity.webView, "https://sign.example", null);
        try (PageScript page = new PageScript(shadowOf(activity.webView).getLastEvaluatedJavascript())) {
            // the app refuses a failure report from a plain-http page: the report's promise is rejected
            page.run("track('failure', rj.setAuthnFailure({ret: -3}))");
            // Delivers the page's pending posts from a plain-http origin, which the app refuses.
            page.send(activity, "http://sign.example");
            // InjectFido2's reply settles InjectFido2, not a pending create
            page.run("track('create', navigator.credentials.create({publicKey: {rp: {id: 'sign.example'}}}));"
                    + "track('inject', rj.InjectFido2({}))");
            page.send(activity, "https://sign.example");
            // The reply goes through the pending entry keyed InjectFido2; the create hook stays
            // unsettled, so it is missing from the settled list.
            activity.passkeyWebListener.getPendingReplies().get("InjectFido2")
                    .send("[\"success\",{\"ok\":true},\"InjectFido2\"]");
            assertEquals("failure rejected WebAuthn not permitted for current URL; inject resolved {\"ok\":true}",
                    page.run("settled.join('; ')"));

            // the browser hook posts its URL, base64url-coded, under its own type
            page.run("rj.OpenSystemBrowser({url: 'https://sign.example/help'})");
            // java.util.Base64's URL encoder without padding gives the text the page script is
            // expected to post.
            String url = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString("https://sign.example/help".getBytes(StandardCharsets.UTF_8));
            assertEquals("{\"type\":\"OpenSystemBrowser\",\"request\":{\"url\":\"" + url + "\"}}",
                    page.run("posted[0]"));
        }
    }

    @Test
    public void backPressReportsUserCancelToNativeAndUniAppHosts() {
        AuthnWebViewActivity activity = host.launch();
        // Back reports the -2 cancel to the native callback and finishes.
        activity.onBackPressed();
        assertEquals("[-2 用户取消认证]", host.failures.toString());
        assertTrue(activity.isFinishing());

        List<Object> uniResults = new ArrayList<>();
        AuthnCenterUniSDK module = new AuthnCenterUniSDK();
        Activity uniHost = Robolectric.buildActivity(Activity.class).setup().get();
        // The uni-app module starts the page through its host activity, so the intent is read from
        // uniHost's shadow, not the application's.
        module.mUniSDKInstance = new UniModule.SDKInstance(uniHost);
        module.getAuthenticationIntent(new com.alibaba.fastjson.JSONObject(), uniResults::add);
        AuthnWebViewActivity page = Robolectric.buildActivity(AuthnWebViewActivity.class,
                shadowOf(uniHost).getNextStartedActivity()).setup().get();
        page.onBackPressed();
        // The uni-app callback gets one object carrying the same -2 code and message as the native
        // callback.
        com.alibaba.fastjson.JSONObject cancel = (com.alibaba.fastjson.JSONObject) uniResults.get(0);
        assertEquals(-2, cancel.getIntValue("code"));
        assertEquals("用户取消认证", cancel.getString("errMessage"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void telLinkDialsAfterGrantNothingAfterRefusal() {
        AuthnWebViewActivity activity = host.launch();
        ShadowActivity shadow = shadowOf(activity);
        String[] callPhone = {Manifest.permission.CALL_PHONE};
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        // Takes the permission dialog off the queue so the later checks see only a dial.
        shadow.getNextStartedActivity(); // the permission dialog

        activity.onRequestPermissionsResult(1, callPhone, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result starts nothing.
        assertNull(shadow.getNextStartedActivity());

        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, the result alone dials the number from the earlier link.
        activity.onRequestPermissionsResult(1, callPhone, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }
}
