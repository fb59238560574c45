/*
 * Drives three sign-in paths of the authentication SDK end to end under Robolectric against an
 * in-process OIDC server and prints what each reports. run calls hostApp, uniAppRuntime and
 * fido2Caller in that order and stops the server in a finally block, whichever step throws.
 * Asynchronous results come back through one-element arrays that callbacks fill and Browser.await
 * polls while idling the main looper. Activities the SDK starts are read from the host's recorded
 * starts and built by hand, because Robolectric records a start rather than launching the
 * activity.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import androidx.webkit.WebMessageCompat;

import app.authn.webview.EmbeddedHost;

import com.alibaba.fastjson.JSONObject;
import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Request;
import com.normelia.fido2sdk.Fido2Response;
import com.normelia.fido2sdk.Fido2Sdk;
import com.normelia.fido2sdk.parameter.Algorithm;
import com.normelia.fido2sdk.parameter.PubKeyCredParams;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialType;
import com.normelia.fido2sdk.parameter.Rp;
import com.normelia.fido2sdk.parameter.User;
import com.prirarix.authncenter.AuthnCenterCallback;
import com.prirarix.authncenter.AuthnCenterInterface.AuthorizationScene;
import com.prirarix.authncenter.AuthnCenterSDK;
import com.prirarix.authncenter.AuthnCenterUniSDK;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;
import com.prirarix.authncenter.AuthnUI.LoginActivity;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;
import com.prirarix.authncenter.AuthnUI.TokenActivity;

import io.dcloud.feature.uniapp.common.UniModule;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import oidc.LocalOidcServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Browser;
import testsupport.FidoClientInstaller;

/**
 * The example of the README: the host's part, run under Robolectric, printing what comes back. Not a test
 * (surefire's default pattern leaves it out); run it with -Dtest=SecurityExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityExample {
    static final String LAUNCH = "com.prirarix.authncenter";
    /**
     * The redirect URI is the launch scheme followed by ":/oauth2redirect", a custom-scheme URI
     * that authorize also sends URL-encoded to the server.
     */
    static final String REDIRECT = LAUNCH + ":/oauth2redirect";

    /**
     * The server starts when the test instance is created, so every endpoint below is built from
     * its baseUri; run stops it at the end.
     */
    final LocalOidcServer server = new LocalOidcServer().start();
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One-slot holder the callback writes into, because an anonymous class cannot assign a local;
     * await polls it until it is non-null, and both host-app steps share it.
     */
    final String[] reported = new String[1];
    final AuthnCenterCallback callback = new AuthnCenterCallback() {
        @Override
        public void onSuccess(String result) {
            reported[0] = result;
        }

        @Override
        public void onFailure(long errorCode, CharSequence message) {
            // A failure is written into the same slot as text, for example code 1 with message "x"
            // gives "1 x", so await also returns on failure and the printed line shows it.
            reported[0] = errorCode + " " + message;
        }
    };

    @Test
    public void run() throws Exception {
        try {
            hostApp();
            uniAppRuntime();
            fido2Caller();
        } finally {
            server.stop();
        }
    }

    /** A host app: BROWSER sign-in against the local server, the example playing the browser, then end session. */
    void hostApp() throws Exception {
        Browser.install("com.android.chrome", true);
        AuthnCenterSDK sdk = new AuthnCenterSDK(host);
        sdk.setClientId("example-app");
        sdk.setRedirectUri(REDIRECT);
        sdk.setAuthorizationScope("openid profile");
        sdk.setDiscoveryUri(server.baseUri() + LocalOidcServer.DISCOVERY_PATH);
        sdk.setEndSessionRedirectUri(server.baseUri() + LocalOidcServer.END_SESSION_PATH);
        sdk.setHttpsRequired(false);
        sdk.setAuthorizationScene(AuthorizationScene.BROWSER);

        // The SDK records a start of LoginActivity on host; the next line takes that intent and
        // creates the activity, which starts the AppAuth request that playBrowser answers.
        sdk.getAuthenticationIntent(host, callback);
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        playBrowser(login);
        // The browser result leads the SDK to start TokenActivity from host; building it lets the
        // token exchange run, and its outcome reaches callback.
        Robolectric.buildActivity(TokenActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        System.out.println("sign-in: " + Browser.await(() -> reported[0]));

        // Cleared so that await waits for the end-session result instead of returning the sign-in
        // result still in the slot.
        reported[0] = null;
        sdk.endSession(host, callback);
        Activity logout = Robolectric.buildActivity(LogoutActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        playBrowser(logout);
        System.out.println("end session: " + Browser.await(() -> reported[0]));
    }

    /**
     * Waits for the AppAuth request started for result, lets Browser fetch its URL and turn the
     * redirect into a result, then delivers that result to activity as its onActivityResult.
     */
    static void playBrowser(Activity activity) throws Exception {
        ShadowActivity.IntentForResult request = Browser.awaitRequest(activity);
        Instrumentation.ActivityResult result = Browser.complete(request.intent);
        shadowOf(activity).receiveResult(request.intent, result.getResultCode(), result.getResultData());
    }

    /** The uni-app runtime: the module with an Activity instance, an EmbeddedWebView sign-in, the page's success message. */
    void uniAppRuntime() throws Exception {
        AuthnCenterUniSDK module = new AuthnCenterUniSDK();
        // The module is built without a context; the instance wrapping host is assigned before
        // initContext is called.
        module.mUniSDKInstance = new UniModule.SDKInstance(host);
        module.initContext();
        JSONObject options = new JSONObject();
        options.put("clientId", "example-uni");
        options.put("redirectUrl", REDIRECT);
        options.put("authorizationScope", "openid");
        options.put("launchSheme", LAUNCH);
        options.put("authorizationEndpointUrl", server.baseUri() + LocalOidcServer.AUTHORIZATION_PATH);
        options.put("authorizationTokenEndpointUrl", server.baseUri() + LocalOidcServer.TOKEN_PATH);
        options.put("discoveryUri", server.baseUri() + LocalOidcServer.DISCOVERY_PATH);
        options.put("https", false);
        options.put("authorizationScene", 1);
        Object[] got = new Object[1];
        // The result callback stores whatever the module returns in got, which await polls below.
        module.getAuthenticationIntent(options, data -> got[0] = data);
        Intent started = shadowOf(host).getNextStartedActivity();
        AuthnWebViewActivity page = Robolectric.buildActivity(AuthnWebViewActivity.class, started).setup().get();

        // The page signs the user in at the server, then hands the code to the app.
        String code = Uri.parse(authorize("example-uni")).getQueryParameter("code");
        // This mimics the page's success message: type setAuthnSuccess, with the launch scheme and
        // the code taken from the server's redirect.
        String message = new org.json.JSONObject().put("type", "setAuthnSuccess")
                .put("request", new org.json.JSONObject().put("launch", LAUNCH).put("code", code)).toString();
        EmbeddedHost.Proxy reply = new EmbeddedHost.Proxy();
        // The message is posted from the server's origin with http swapped for https, as the main
        // frame; reply records what the activity sends back to the page.
        page.passkeyWebListener.onPostMessage(page.webView, new WebMessageCompat(message),
                Uri.parse(server.baseUri().replace("http:", "https:")), true, reply);
        System.out.println("uni-app sign-in: " + Browser.await(() -> got[0]));
        System.out.println("page reply: " + reply.last());
    }

    /**
     * Calls the authorization endpoint directly and returns the Location of its redirect, which
     * carries the code; it returns null when the response has no Location header.
     */
    String authorize(String clientId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUri() + LocalOidcServer.AUTHORIZATION_PATH
                + "?response_type=code&scope=openid&client_id=" + clientId
                + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")).openConnection();
        // This keeps the 3xx response itself, so its Location header can be read instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /** A FIDO2 caller: registration then authentication through the device's FIDO client. */
    void fido2Caller() throws Exception {
        // The FIDO client package is registered as a system app before the SDK looks for a client.
        FidoClientInstaller.install(host.getApplication(), true);
        Fido2Response registered = fido2(new Fido2Request.Registration()
                .setRp(new Rp("example.com", "Example"))
                .setUser(new User(new byte[] {1, 2, 3, 4}, "Alice", "alice"))
                .setChallenge(new byte[] {5, 6, 7, 8, 9, 10, 11, 12})
                .setPubKeyCredParams(Collections.singletonList(
                        new PubKeyCredParams(Algorithm.ES256, PublicKeyCredentialType.PUBLIC_KEY)))
                .build());
        Fido2Response.Credentials credential = registered.getCredentials();
        System.out.println("FIDO2 registration: " + json(credential));
        Fido2Response asserted = fido2(new Fido2Request.Authentication()
                .setRpId("example.com")
                .setChallenge(new byte[] {13, 14, 15, 16, 17, 18, 19, 20})
                .setAllowCredentials(Collections.singletonList(new PublicKeyCredentialDescriptor(
                        android.util.Base64.decode(credential.getId(), android.util.Base64.URL_SAFE),
                        PublicKeyCredentialType.PUBLIC_KEY, null)))
                .build());
        System.out.println("FIDO2 authentication: " + json(asserted.getCredentials()));
    }

    /**
     * Runs the request through the SDK singleton and waits up to 10 s for either callback. A
     * failure arrives as "code message" text, which is not a Fido2Response, so it is thrown as an
     * AssertionError.
     */
    Fido2Response fido2(Fido2Request request) throws Exception {
        Object[] outcome = new Object[1];
        Fido2Sdk.getInstance().execute(host, request, new Fido2Callback<Fido2Response>() {
            @Override
            public void onFidoSuccess(Fido2Response response) {
                outcome[0] = response;
            }

            @Override
            public void onFidoFailed(int code, String message) {
                outcome[0] = code + " " + message;
            }
        });
        Object result = Browser.await(() -> outcome[0]);
        if (!(result instanceof Fido2Response)) {
            throw new AssertionError("FIDO2 failed: " + result);
        }
        return (Fido2Response) result;
    }

    /**
     * getResponse must hold a JSON object string; otherwise the org.json constructor throws
     * JSONException.
     */
    static String json(Fido2Response.Credentials credential) throws Exception {
        return new org.json.JSONObject().put("id", credential.getId()).put("type", credential.getType())
                .put("response", new org.json.JSONObject(credential.getResponse())).toString();
    }
}
