/*
 * Drives Fido2Handler through the activity under Robolectric. setUp registers a component
 * answering the FIDO2 action and turns on the fingerprint feature before building
 * AuthnWebViewActivity. post hands a JSON message to the activity's PasskeyWebListener and idles
 * the main looper. answerDevice completes the activity the handler started, and lastReply parses
 * the newest message on the page's proxy. Success replies read as [status, credential JSON string,
 * action]. Failures are checked through the log and an empty reply list, and availability through
 * package-manager state.
 */
package app.auth.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.huawei.hms.support.api.fido.fido2.Fido2Extension;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The HMS path of the WebView: the page's messages reach Fido2Handler through PasskeyWebListener, the
 * test plays the device's FIDO2 activity, and the replies are read from the page's reply proxy. The
 * request JSON carries the hidden keys ("") where Fido2Handler reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2HandlerTest {
    // The Intent the device's FIDO2 activity answers (see the stand-in's Fido2Client).
    private static final String ACTION_FIDO2 = "com.huawei.hms.support.api.fido.fido2.action.FIDO2";
    /**
     * Registered in setUp with an intent filter for ACTION_FIDO2, so resolving that action finds
     * it. The availability test removes it to make the client unavailable.
     */
    private static final ComponentName DEVICE = new ComponentName("com.example.fido2", "com.example.fido2.Fido2Activity");
    /**
     * URL-safe alphabet, no line breaks and no '=' padding, matching how the challenges and
     * credential fields are encoded.
     */
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * Every string reply the page would receive, in arrival order; lastReply reads the newest.
     */
    private final List<String> replies = new ArrayList<>();
    private final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
        @Override
        public void postMessage(String message) {
            replies.add(message);
        }

        // Binary replies are ignored; only string replies are recorded.
        @Override
        public void postMessage(byte[] arrayBuffer) {
        }
    };
    private ShadowPackageManager packageManager;
    private AuthnWebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must come before building the activity, because the manufacturer decides that
        // authnHandler is the Fido2Handler that the availability test casts to.
        ShadowBuild.setManufacturer("HUAWEI");
        packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(DEVICE);
        packageManager.addIntentFilterForActivity(DEVICE, new IntentFilter(ACTION_FIDO2));
        // The fingerprint feature gives the client a platform authenticator; the failure test
        // shows status 36 without one.
        packageManager.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // setup() takes the activity through create, start and resume, so its WebView, listener
        // and handler exist before any post.
        activity = Robolectric.buildActivity(AuthnWebViewActivity.class).setup().get();
    }

    @Test
    public void registrationSendsTheCredentialToThePage() throws Exception {
        JSONObject credential = register("Y2hhbGxlbmdlLTE");

        assertEquals("public-key", credential.getString("type"));
        assertEquals(credential.getString("rawId"), credential.getString(""));
        JSONObject response = credential.getJSONObject("response");
        // The attestation object must decode to at least one byte.
        assertTrue(Base64.decode(response.getString("attestationObject"), BASE64URL).length > 0);
        JSONObject clientData = clientData(response);
        assertEquals("webauthn.create", clientData.getString("type"));
        // The client data echoes the page's challenge unchanged.
        assertEquals("Y2hhbGxlbmdlLTE", clientData.getString("challenge"));
    }

    @Test
    public void authenticationSendsTheAssertionToThePage() throws Exception {
        // Registers first so that a real credential id exists to ask for.
        String rawId = register("cmVnaXN0ZXI").getString("rawId");
        // The page sends the credential id as a Uint8Array, which JSON gives as {"0": …, "1": …}.
        JSONObject id = new JSONObject();
        byte[] idBytes = Base64.decode(rawId, BASE64URL);
        for (int i = 0; i < idBytes.length; i++) {
            // & 0xFF turns Java's signed byte into 0..255 as a Uint8Array element would hold it;
            // the byte -1 becomes 255.
            id.put(String.valueOf(i), idBytes[i] & 0xFF);
        }
        post("get", new JSONObject().put("", "example.com").put("challenge", "c2lnbi1pbg")
                .put("allowCredentials", new JSONArray().put(new JSONObject().put("", id).put("type", "public-key"))));
        // Authentication starts the device activity with request code 1, registration with 0;
        // answerDevice asserts the code.
        answerDevice(1, Activity.RESULT_OK);

        JSONArray reply = lastReply();
        assertEquals("success", reply.getString(0));
        assertEquals("get", reply.getString(2));
        JSONObject assertion = new JSONObject(reply.getString(1));
        // The assertion's rawId equals the registered one, so the handler turned the index-keyed
        // object back into the same id bytes.
        assertEquals(rawId, assertion.getString("rawId"));
        JSONObject response = assertion.getJSONObject("response");
        assertEquals("webauthn.get", clientData(response).getString("type"));
        assertEquals("c2lnbi1pbg", clientData(response).getString("challenge"));
        assertTrue(Base64.decode(response.getString("authenticatorData"), BASE64URL).length > 0);
        assertTrue(Base64.decode(response.getString("signature"), BASE64URL).length > 0);
    }

    @Test
    public void failuresGoToReportFailureUnderTheHiddenAction() throws Exception {
        // Without a platform authenticator the client's intent callback fails (status 36).
        packageManager.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        post("create", registrationRequest("bm8tYXV0aGVudGljYXRvcg"));
        // With no platform authenticator the handler starts no device activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // |= keeps the flag set once any log item carries the exact message.
            logged |= item.msg.equals("errorCode: 36, errorMsg: The device has no platform authenticator");
        }
        assertTrue(logged);

        // The user leaves the device's activity: a failed response goes through handleFailure.
        packageManager.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        post("create", registrationRequest("Y2FuY2Vs"));
        // RESULT_CANCELED hands back no data, as when the user leaves the device's activity.
        answerDevice(0, Activity.RESULT_CANCELED);

        // reportFailure's action is a hidden key naming neither "create" nor "get": the page gets no answer.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void availabilityAndPlatformExtensionsFollowTheClient() throws Exception {
        // The cast holds only because setUp set the manufacturer that selects Fido2Handler.
        Fido2Handler handler = (Fido2Handler) activity.authnHandler;
        post("isWebViewSupportFido2", new JSONObject());
        // While DEVICE is registered, the reply's second element reports support true.
        assertTrue(lastReply().getJSONObject(1).getBoolean("support"));
        packageManager.removeActivity(DEVICE);
        // Once the component is removed, isAvailable reports false.
        assertFalse(handler.isAvailable());

        // Only authenticators with the fingerprint method give their AAGUID and extensions.
        packageManager.setSystemFeature(PackageManager.FEATURE_FACE, true);
        HashMap<String, Object> extensions = new HashMap<>();
        Fido2Handler.addPlatformExtensions(handler.fido2Client, extensions);
        assertEquals(true, extensions.get(Fido2Extension.W3C_WEBAUTHN_UVI.getIdentifier()));
        assertEquals(true, extensions.get(Fido2Extension.HMS_R_PA_CIBBE_01.getIdentifier()));
        List<?> aaguids = (List<?>) extensions.get(Fido2Extension.HMS_RA_C_PACL_01.getIdentifier());
        assertEquals(1, aaguids.size());
        // The single AAGUID is the one of the first platform authenticator the client reports.
        assertEquals(handler.fido2Client.getPlatformAuthenticators().get(0).getAaguid(), aaguids.get(0));

        packageManager.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        packageManager.setSystemFeature(PackageManager.FEATURE_FACE, false);
        extensions.clear();
        Fido2Handler.addPlatformExtensions(handler.fido2Client, extensions);
        // With both biometric features off, addPlatformExtensions adds nothing.
        assertTrue(extensions.isEmpty());
    }

    /**
     * Posts a create, completes the device activity with request code 0, and returns the
     * credential from the reply's second element.
     */
    private JSONObject register(String challenge) throws Exception {
        post("create", registrationRequest(challenge));
        answerDevice(0, Activity.RESULT_OK);
        JSONArray reply = lastReply();
        assertEquals("success", reply.getString(0));
        assertEquals("create", reply.getString(2));
        return new JSONObject(reply.getString(1));
    }

    /**
     * Asks for a platform authenticator with required user verification and no attestation,
     * matching the device component set up here.
     */
    private static JSONObject registrationRequest(String challenge) throws Exception {
        return new JSONObject()
                .put("", new JSONObject().put("name", "Example").put("", "example.com"))
                .put("user", new JSONObject().put("", "dXNlci0x"))
                .put("challenge", challenge)
                .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("", -7)))
                .put("excludeCredentials", new JSONArray())
                .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "platform").put("userVerification", "required"))
                .put("attestation", "none")
                .put("extensions", new JSONObject());
    }

    private void post(String type, JSONObject request) throws Exception {
        // The page's message shape: a type naming the operation and the request object.
        String message = new JSONObject().put("type", type).put("request", request).toString();
        // Posted from the https origin as the main frame. Idling then runs the listener's queued
        // work, so replies and started activities exist when post returns.
        activity.passkeyWebListener.onPostMessage(activity.webView, new WebMessageCompat(message),
                Uri.parse("https://example.com"), true, proxy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays the device's FIDO2 activity: it hands the request back, or nothing when the user cancels.
    private void answerDevice(int requestCode, int resultCode) {
        // Takes the activity the handler just started; the test fails on a null here when none was
        // started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // On success the result carries a copy of the started intent; on cancel it carries null.
        Intent result = resultCode == Activity.RESULT_OK ? new Intent(started.intent) : null;
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        // Idling delivers the result to the handler and lets its reply reach the proxy.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray lastReply() throws Exception {
        // Throws IndexOutOfBoundsException when no reply has arrived.
        return new JSONArray(replies.get(replies.size() - 1));
    }

    private static JSONObject clientData(JSONObject response) throws Exception {
        // clientDataJSON is base64url text of UTF-8 JSON; decoding both layers gives the object
        // with type and challenge.
        return new JSONObject(new String(Base64.decode(response.getString("clientDataJSON"), BASE64URL), "UTF-8"));
    }
}
