package testsupport;

import android.net.Uri;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import app.authn.webview.EmbeddedHost;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.Closeable;

/**
 * A page that runs the injected bridge script in Rhino (Robolectric's WebView runs no JavaScript),
 * with what a WebView gives it: navigator.credentials, the __webauthn_interface__ object, btoa,
 * TextEncoder and DOMException. The page's posted messages go to the app with send; the app's
 * replies come back through this proxy to the script's message listener. track(name, promise)
 * records how a promise settles in settled. Close it at the end of the test.
 */
public final class PageScript extends JavaScriptReplyProxy implements Closeable {
    private static final String PAGE = "var window = this;\n"
            + "var console = {log: function () {}};\n"
            + "var navigator = {credentials: {get: function () {}, create: function () {}}};\n"
            + "var posted = [];\n"
            + "var onMessage = null;\n"
            + "var __webauthn_interface__ = {addEventListener: function (type, f) { onMessage = f; },\n"
            + "    postMessage: function (message) { posted.push(message); }};\n"
            + "function DOMException(message, name) { this.message = message; this.name = name; }\n"
            + "function btoa(s) { return String(java.util.Base64.getEncoder()"
            + ".encodeToString(new java.lang.String(s).getBytes('ISO-8859-1'))); }\n"
            + "function TextEncoder() {}\n"
            + "TextEncoder.prototype.encode = function (s) {\n"
            + "    return Uint8Array.from(unescape(encodeURIComponent(s)), function (c) { return c.charCodeAt(0); });\n"
            + "};\n"
            + "var settled = [];\n"
            + "function track(name, promise) {\n"
            + "    promise.then(function (v) { settled.push(name + ' resolved ' + JSON.stringify(v)); },\n"
            + "        function (e) { settled.push(name + ' rejected ' + e.message); });\n"
            + "}\n";

    private final Context cx = Context.enter();
    private final Scriptable scope;

    public PageScript(String script) {
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setInterpretedMode(true);
        scope = cx.initStandardObjects();
        run(PAGE);
        run(script);
    }

    /** Runs js on the page and then the promise reactions it queued; gives its value as a string. */
    public String run(String js) {
        Object result = cx.evaluateString(scope, js, "page", 1, null);
        cx.processMicrotasks();
        return Context.toString(result);
    }

    /** Hands each message the page posted so far to the activity's listener, from origin's main frame. */
    public void send(AuthnWebViewActivity activity, String origin) {
        while (!"0".equals(run("posted.length"))) {
            activity.passkeyWebListener.onPostMessage(activity.webView, new WebMessageCompat(run("posted.shift()")),
                    Uri.parse(origin), true, this);
            EmbeddedHost.idle();
        }
    }

    @Override
    public void postMessage(String message) {
        ScriptableObject.putProperty(scope, "reply", message);
        run("onMessage({data: reply})");
    }

    @Override
    public void postMessage(byte[] arrayBuffer) {
        throw new AssertionError("no binary replies");
    }

    @Override
    public void close() {
        cx.close();
    }
}
