/*
 * Test fixture for the EmbeddedWebView scene. A LocalOidcServer starts in the field initializer,
 * and the constructor points every SDK endpoint at it and picks the embedded scene. launch starts
 * sign-in with this object as the callback, so onSuccess and onFailure fill successes and
 * failures. authorize, post and await let a test act as the server, the page and the passing time.
 * Proxy stands in for the page's reply channel and RecordingHandler for the device handler. stop()
 * must run after each test to stop the server and reset the SDK.
 */
package app.authn.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import app.auth.core.AuthnHandler;

import com.prirarix.authncenter.AuthnCenterCallback;
import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.AuthnCenterSDK;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import oidc.LocalOidcServer;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.Sdk;

/**
 * A host app of the EmbeddedWebView scene for the tests: the SDK configured against a
 * LocalOidcServer, sign-in started through getAuthenticationIntent, and the started
 * AuthnWebViewActivity built from the started intent. Stop it in @After.
 */
public class EmbeddedHost implements AuthnCenterCallback {
    /**
     * Used both as the launch scheme and as the prefix of REDIRECT. The scene test expects it as
     * the launch parameter of the sign-in URI.
     */
    public static final String LAUNCH = "com.prirarix.authncenter";
    public static final String REDIRECT = LAUNCH + ":/oauth2redirect";
    public static final String CLIENT_ID = "embedded-client";
    public static final String SCOPE = "openid profile";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each fixture starts its own server, which stop() shuts down.
     */
    public final LocalOidcServer server = new LocalOidcServer().start();
    public final AuthnCenterSDK sdk = new AuthnCenterSDK(app);
    public final List<String> successes = new ArrayList<>();
    /**
     * Each entry is the error code, a space and the message, the form the scene test compares
     * against.
     */
    public final List<String> failures = new ArrayList<>();
    /**
     * Built on the first launch and reused, so several launches in one test start from the same
     * host screen.
     */
    private Activity hostActivity;

    public EmbeddedHost() {
        String base = server.baseUri();
        sdk.setClientId(CLIENT_ID);
        sdk.setRedirectUri(REDIRECT);
        sdk.setAuthorizationScope(SCOPE);
        sdk.setLaunchScheme(LAUNCH);
        sdk.setDiscoveryUri(base + LocalOidcServer.DISCOVERY_PATH);
        sdk.setEndSessionRedirectUri(REDIRECT);
        sdk.setEndSessionEndpoint(base + LocalOidcServer.END_SESSION_PATH);
        sdk.setAuthorizationEndpointUri(base + LocalOidcServer.AUTHORIZATION_PATH);
        sdk.setAuthorizationTokenEndpointUri(base + LocalOidcServer.TOKEN_PATH);
        sdk.setRegistrationEndpointUri(base + LocalOidcServer.REGISTRATION_PATH);
        sdk.setAuthorizationScene(AuthnCenterInterface.AuthorizationScene.EmbeddedWebView);
        // Turned off for the local server's URIs.
        sdk.setHttpsRequired(false);
    }

    /** Starts sign-in from the host app's screen and builds the activity it started. */
    public AuthnWebViewActivity launch() {
        if (hostActivity == null) {
            hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        // This object is the callback, so the scene's outcome lands in successes or failures.
        sdk.getAuthenticationIntent(hostActivity, this);
        // The SDK starts the activity through the application, so the intent is read from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        // Building from the started intent gives the activity the SDK's extras; setup() takes it
        // to resumed.
        AuthnWebViewActivity activity = Robolectric.buildActivity(AuthnWebViewActivity.class, started).setup().get();
        // Runs work posted during creation before the test looks at the activity.
        idle();
        return activity;
    }

    /** The redirect the server sends the page to after /authorize with the given response type. */
    public String authorize(String responseType) throws Exception {
        // REDIRECT and SCOPE are URL-encoded; the scope "openid profile" becomes "openid+profile".
        String query = "response_type=" + responseType + "&client_id=" + CLIENT_ID
                + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")
                + "&scope=" + URLEncoder.encode(SCOPE, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUri()
                + LocalOidcServer.AUTHORIZATION_PATH + "?" + query).openConnection();
        // Not following redirects keeps the 302's Location header, which points at the app's
        // redirect scheme.
        conn.setInstanceFollowRedirects(false);
        try {
            // Any status other than 302 fails the test with that status.
            if (conn.getResponseCode() != 302) {
                throw new AssertionError("authorize answered " + conn.getResponseCode());
            }
            return conn.getHeaderField("Location");
        } finally {
            conn.disconnect();
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds. Idling before each check delivers main-looper
        // callbacks from background work, such as the token exchange.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // Timing out returns false rather than throwing, so the caller asserts on the result.
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() {
        server.stop();
        // Clears SDK state so the next test starts unconfigured.
        Sdk.reset();
    }

    @Override
    public void onSuccess(String result) {
        successes.add(result);
    }

    @Override
    public void onFailure(long errorCode, CharSequence message) {
        failures.add(errorCode + " " + message);
    }

    /** Hands the page's message to the listener as the WebView does; the replies land in the proxy. */
    public static Proxy post(AuthnWebViewActivity activity, String json, String origin, boolean mainFrame) {
        // A new Proxy per message keeps each message's replies apart.
        Proxy proxy = new Proxy();
        activity.passkeyWebListener.onPostMessage(activity.webView, new WebMessageCompat(json),
                Uri.parse(origin), mainFrame, proxy);
        idle();
        return proxy;
    }

    /** The page's channel: records each reply. */
    public static class Proxy extends JavaScriptReplyProxy {
        public final List<JSONArray> replies = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            try {
                // Every reply must parse as a JSON array; anything else fails with the raw
                // message.
                replies.add(new JSONArray(message));
            } catch (org.json.JSONException e) {
                throw new AssertionError(message, e);
            }
        }

        @Override
        public void postMessage(byte[] arrayBuffer) {
            throw new AssertionError("no binary replies");
        }

        public String last() {
            // Null when no reply has arrived.
            return replies.isEmpty() ? null : replies.get(replies.size() - 1).toString();
        }
    }

    /** A FIDO2 handler that records what it is handed; its result is given by the test. */
    public static class RecordingHandler extends AuthnHandler {
        /**
         * Each entry starts with "create " or "get " followed by the raw request JSON.
         */
        public final List<String> requests = new ArrayList<>();
        public final List<String> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Recorded as "requestCode/resultCode"; RESULT_OK is -1, so request 1 gives "1/-1".
            results.add(requestCode + "/" + resultCode);
        }

        @Override
        public void attachActivity(AuthnWebViewActivity activity) {
            // Stores only the activity; nothing else is attached.
            this.activity = activity;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean startRegistration(String requestJson) {
            requests.add("create " + requestJson);
            // A request containing "refuse" reports that it could not start, letting a test drive
            // the refusal path.
            return !requestJson.contains("refuse");
        }

        @Override
        public boolean startAuthentication(String requestJson) {
            requests.add("get " + requestJson);
            return !requestJson.contains("refuse");
        }
    }
}
