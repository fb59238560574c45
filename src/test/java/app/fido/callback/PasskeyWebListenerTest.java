/*
 * Checks how the sign-in activity's passkey listener answers the messages a page posts on the
 * WebView bridge, using an EmbeddedHost that launches the activity and a Proxy per posted message
 * that records the replies sent back. Each reply is a JSON array of status, payload and the
 * request type, so every assertion compares that array as text. Most tests swap in a
 * RecordingHandler so create and get requests are logged instead of reaching an authenticator,
 * while the last test keeps the activity's own handler. The listener allows only one create or get
 * at a time and keeps pending replies keyed by request type, so several tests depend on the order
 * of posts and completions.
 */
package app.fido.callback;

import static app.authn.webview.EmbeddedHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.authn.webview.EmbeddedHost;
import app.authn.webview.EmbeddedHost.Proxy;
import app.authn.webview.EmbeddedHost.RecordingHandler;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import android.net.Uri;
import android.util.Base64;

import com.normelia.fido2sdk.Fido2Sdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.FidoClientInstaller;
import testsupport.PageScript;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** The page's messages on the bridge, handed to PasskeyWebListener as the WebView hands them. */
@RunWith(RobolectricTestRunner.class)
public class PasskeyWebListenerTest {
    /**
     * Sent as the page's origin in most posts; the same host over plain http is refused in the
     * bridge test.
     */
    static final String PAGE = "https://sign.example";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own host, which
     * tearDown stops.
     */
    private final EmbeddedHost host = new EmbeddedHost();

    @After
    public void tearDown() {
        // Runs after each test, failed or not, so nothing a test launched through the host
        // outlives it.
        host.stop();
    }

    /**
     * Builds the bridge envelope; request is spliced in unquoted, so it must already be JSON text,
     * e.g. message("get", "{}") gives {"type":"get","request":{}}.
     */
    static String message(String type, String request) {
        return "{\"type\":\"" + type + "\",\"request\":" + request + "}";
    }

    @Test
    public void pageReportsSignInOutcome() throws Exception {
        AuthnWebViewActivity activity = host.launch();
        // The page's failure report is acknowledged with ret "ok", the host records its ret and
        // errmsg as "-3 user quit", and the activity then closes.
        Proxy failed = post(activity, message("setAuthnFailure", "{\"ret\":-3,\"errmsg\":\"user quit\"}"), PAGE, true);
        assertEquals("[\"success\",{\"ret\":\"ok\"},\"setAuthnFailure\"]", failed.last());
        assertEquals("[-3 user quit]", host.failures.toString());
        assertTrue(activity.isFinishing());

        activity = host.launch();
        // The code comes from the host's own authorize step and is sent back with
        // EmbeddedHost.LAUNCH, so the success report can be recorded by the host.
        String code = Uri.parse(host.authorize("code")).getQueryParameter("code");
        String request = new JSONObject().put("launch", EmbeddedHost.LAUNCH).put("code", code).toString();
        Proxy succeeded = post(activity, message("setAuthnSuccess", request), PAGE, true);
        assertEquals("[\"success\",{\"ret\":\"ok\"},\"setAuthnSuccess\"]", succeeded.last());
        assertTrue(activity.isFinishing());
        // The success record arrives asynchronously; one failure is already recorded from the
        // first half, so a total above one means the second outcome has landed.
        assertTrue(EmbeddedHost.await(() -> host.successes.size() + host.failures.size() > 1));
        assertEquals(0, new JSONObject(host.successes.get(0)).getInt("code"));
    }

    @Test
    public void bridgeAnswersQueriesAndRefusesSubframesAndPlainOrigins() {
        AuthnWebViewActivity activity = host.launch();
        // Replaces the activity's handler so any create or get that gets through is logged; the
        // end of this test checks that none did.
        activity.authnHandler = new RecordingHandler();
        assertEquals("[\"success\",{\"support\":true},\"isWebViewSupportFido2\"]",
                post(activity, message("isWebViewSupportFido2", "{}"), PAGE, true).last());

        Proxy inject = post(activity, message("InjectFido2", "{}"), PAGE, true);
        // InjectFido2 gets no immediate reply: the listener keeps it under its type in the pending
        // replies.
        assertNull(inject.last());
        assertTrue(activity.passkeyWebListener.getPendingReplies().containsKey("InjectFido2"));

        // The last argument false posts as from a subframe, which is refused with an error naming
        // the request type.
        assertEquals("[\"error\",\"requests from subframes are not supported\",\"create\"]",
                post(activity, message("create", "{}"), PAGE, false).last());
        // Same host over http instead of https is refused before the request reaches the handler.
        assertEquals("[\"error\",\"WebAuthn not permitted for current URL\",\"get\"]",
                post(activity, message("get", "{}"), "http://sign.example", true).last());
        // not JSON, or without a request: dropped
        assertNull(post(activity, "signed in", PAGE, true).last());
        // A message with a type but no request field is dropped without any reply.
        assertNull(post(activity, "{\"type\":\"get\"}", PAGE, true).last());
        // None of the queries, refusals or dropped messages reached the handler.
        assertTrue(((RecordingHandler) activity.authnHandler).requests.isEmpty());
    }

    @Test
    public void injectedScriptKeepsEachHookApart() throws Exception {
        AuthnWebViewActivity activity = host.launch();
        activity.authnHandler = new RecordingHandler();
        // Runs the script the listener injects into pages, so the hooks are checked as the page
        // would call them; try-with-resources closes the script runtime.
        try (PageScript page = new PageScript(PasskeyWebListener.INJECTED_VAL)) {
            // InjectFido2 leaves a pending get its own: the get's failure rejects the get
            page.run("track('get', navigator.credentials.get({publicKey: {rpId: 'sign.example'}}));"
                    + "track('inject', rj.InjectFido2({}))");
            // Forwards what the script posted so far to the activity as messages from PAGE.
            page.send(activity, PAGE);
            // Only the get settles; the pending InjectFido2 stays unsettled, so settled holds a
            // single entry.
            activity.passkeyWebListener.reportFailure("get", "TIMEOUT", "device timeout");
            assertEquals("get rejected TIMEOUT", page.run("settled.join('; ')"));

            // the browser hook is no sign-in report: the sign-in screen stays
            page.run("rj.OpenSystemBrowser({url: 'https://sign.example/help'})");
            // The posted text is also the assertion message, so a failure shows what the hook
            // actually sent.
            assertTrue(page.run("posted[0]"), page.run("posted[0]").startsWith("{\"type\":\"OpenSystemBrowser\","));
            page.send(activity, PAGE);
            // OpenSystemBrowser is neither setAuthnSuccess nor setAuthnFailure, so the activity is
            // not finishing.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void oneCreateOrGetAtATime() throws Exception {
        AuthnWebViewActivity activity = host.launch();
        RecordingHandler handler = new RecordingHandler();
        activity.authnHandler = handler;
        PasskeyWebListener listener = activity.passkeyWebListener;

        // The create stays in flight until register is called, and its reply lands on this proxy.
        Proxy create = post(activity, message("create", "{\"n\":1}"), PAGE, true);
        Proxy refused = post(activity, message("get", "{\"n\":2}"), PAGE, true);
        // The get posted while the create runs is refused at once and never reaches the handler.
        assertEquals("[\"error\",\"request already in progress\",\"get\"]", refused.last());
        // Completing the create frees the slot; the credential JSON is returned as an escaped
        // string inside the reply, not as a nested object.
        listener.register("{\"id\":\"c1\"}");
        assertEquals("[\"success\",\"{\\\"id\\\":\\\"c1\\\"}\",\"create\"]", create.last());

        Proxy get = post(activity, message("get", "{\"n\":3}"), PAGE, true);
        assertEquals("[\"error\",\"request already in progress\",\"create\"]",
                post(activity, message("create", "{\"n\":4}"), PAGE, true).last());
        // auth completes the get the same way register completed the create.
        listener.auth("{\"id\":\"a1\"}");
        assertEquals("[\"success\",\"{\\\"id\\\":\\\"a1\\\"}\",\"get\"]", get.last());

        Proxy failing = post(activity, message("create", "{\"n\":5}"), PAGE, true);
        // The reply carries only the error code; the message text "device timeout" is not passed
        // back.
        listener.reportFailure("create", "TIMEOUT", "device timeout");
        assertEquals("[\"error\",\"TIMEOUT\",\"create\"]", failing.last());

        // the page navigates away while a request runs: its result is dropped
        Proxy doomed = post(activity, message("get", "{\"n\":6}"), PAGE, true);
        // Starting a new page load drops the pending get, so the later auth result has no reply to
        // go to.
        activity.webViewClient.onPageStarted(activity.webView, PAGE + "/next", null);
        listener.auth("{\"id\":\"a2\"}");
        assertNull(doomed.last());

        // the handler cannot take it
        assertEquals("[\"error\",\"UNKONWN_ERR\",\"get\"]",
                post(activity, message("get", "{\"refuse\":7}"), PAGE, true).last());
        // The refused get did not keep the slot, so this create is handled rather than refused as
        // already in progress.
        assertEquals("[\"error\",\"UNKONWN_ERR\",\"create\"]",
                post(activity, message("create", "{\"refuse\":8}"), PAGE, true).last());
        // The log lists only requests that passed the one-at-a-time check: n 2 and n 4 are
        // missing, while n 6 is present even though its result was dropped.
        assertEquals("[create {\"n\":1}, get {\"n\":3}, create {\"n\":5}, get {\"n\":6}, get {\"refuse\":7}, "
                + "create {\"refuse\":8}]", handler.requests.toString());
    }

    /**
     * Base64url with no padding or line breaks, e.g. 32 random bytes give 43 characters.
     */
    static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Fresh 32 random bytes for challenges, user ids and a credential id the device cannot know.
     */
    static byte[] random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** A get request as the page's script sends it: the credential id as JSON.stringify gives a Uint8Array. */
    static String getRequest(byte[] credentialId) throws Exception {
        // The & 0xFF keeps each value unsigned, e.g. byte -1 becomes 255, stored under its index
        // as a string key.
        JSONObject id = new JSONObject();
        for (int i = 0; i < credentialId.length; i++) {
            id.put(String.valueOf(i), credentialId[i] & 0xFF);
        }
        // Each call gets a fresh challenge; the timeout is given in milliseconds.
        return new JSONObject().put("rpId", "sign.example").put("challenge", base64Url(random()))
                .put("allowCredentials", new JSONArray().put(new JSONObject().put("type", "public-key").put("id", id)))
                .put("timeout", 30000).toString();
    }

    /**
     * Waits for the first reply, checks it is a success for the given type and parses the
     * credential JSON carried as a string.
     */
    static JSONObject awaitCredential(Proxy page, String type) throws Exception {
        assertTrue(EmbeddedHost.await(() -> page.last() != null));
        JSONArray reply = page.replies.get(0);
        // Passing last() as the message shows the whole reply when the status is not success.
        assertEquals(page.last(), "success", reply.getString(0));
        assertEquals(type, reply.getString(2));
        return new JSONObject(reply.getString(1));
    }

    @Test
    public void oppoHandlerCarriesWebAuthnToTheDevice() throws Exception {
        // Unlike the other tests, the activity keeps its own handler here, so create and get go
        // through the installed client.
        FidoClientInstaller.install(host.app, true);
        Fido2Sdk.getInstance().setInteractionMode(null);
        AuthnWebViewActivity activity = host.launch();
        // The handler becomes available asynchronously after launch, so the test waits for it
        // before querying support.
        assertTrue(EmbeddedHost.await(() -> activity.authnHandler.isAvailable()));
        assertEquals("[\"success\",{\"support\":true},\"isWebViewSupportFido2\"]",
                post(activity, message("isWebViewSupportFido2", "{}"), PAGE, true).last());

        byte[] challenge = random();
        // Offers only algorithm -7 with no attestation, so the device must make a key of that
        // type.
        String create = new JSONObject()
                .put("rp", new JSONObject().put("id", "sign.example").put("name", "Sign"))
                .put("user", new JSONObject().put("id", base64Url(random())).put("name", "alice").put("displayName", "Alice"))
                .put("challenge", base64Url(challenge))
                .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                .put("attestation", "none").put("timeout", 30000).toString();
        JSONObject created = awaitCredential(post(activity, message("create", create), PAGE, true), "create");
        assertEquals("public-key", created.getString("type"));
        // clientDataJSON is decoded from base64url to check that the device signed the type and
        // the exact challenge sent.
        JSONObject clientData = new JSONObject(new String(Base64.decode(created.getJSONObject("response")
                .getString("clientDataJSON"), Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("webauthn.create", clientData.getString("type"));
        assertEquals(base64Url(challenge), clientData.getString("challenge"));

        // The returned base64url id is turned back into raw bytes so getRequest can send it as the
        // page script would.
        byte[] id = Base64.decode(created.getString("id"), Base64.URL_SAFE);
        JSONObject asserted = awaitCredential(post(activity, message("get", getRequest(id)), PAGE, true), "get");
        // The assertion's rawId matching the created id shows the same credential was used.
        assertEquals(created.getString("id"), asserted.getString("rawId"));
        assertFalse(asserted.getJSONObject("response").getString("signature").isEmpty());

        // the device knows no such credential: NOT_CREDENTIALS (511) has no entry in Fido2ErrorMap
        Proxy unknown = post(activity, message("get", getRequest(random())), PAGE, true);
        assertTrue(EmbeddedHost.await(() -> unknown.last() != null));
        assertEquals("[\"error\",\"UNKONWN_ERR\",\"get\"]", unknown.last());
    }
}
