/*
 * Routes navigation and page-start events for an in-app sign-in WebView. shouldOverrideUrlLoading
 * hands tel: and mailto: links to system apps. It also catches the OAuth2 redirect whose scheme
 * matches config.launchScheme and lets every other URL load normally. onPageStarted notifies the
 * passkey listener, then injects a JavaScript bridge that replaces navigator.credentials.get and
 * create and adds a window.rj helper object, so the page's WebAuthn calls travel as JSON messages
 * to native code and return as replies. Apart from pendingUrl, this class never sets its public
 * fields, so its owner must fill them in before the paths that use them run.
 */
package app.authn.webview;

import app.auth.AuthConfiguration;
import app.auth.TokenRequestManager;
import app.fido.callback.PasskeyWebListener;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import net.openid.appauth.internal.Logger;

/**
 * Both overrides are called by whichever WebView this client is attached to. The class has no
 * constructor logic and relies entirely on the public fields below.
 */
public class AuthnWebViewClient extends WebViewClient {
    /**
     * Passkey bridge callback; while it is null, onPageStarted skips both the notification and the
     * script injection.
     */
    public PasskeyWebListener listener = null;
    /**
     * Host screen used as the Context for permission checks, toasts and startActivity, and as the
     * source of TAG and extractResponseData. The tel:, mailto: and redirect branches use it
     * without a null check, so it must be set before any such URL arrives.
     */
    public AuthnWebViewActivity activity = null;
    /**
     * Supplies launchScheme; while it is null the redirect branch is skipped, and redirect URLs
     * fall through to return false and load in the WebView.
     */
    public AuthConfiguration config = null;
    //webView对象
    public  WebView webView = null;
    /**
     * Holds the last tel: URL that arrived while CALL_PHONE was not granted. This class only
     * writes it, and each new held-back tel: link replaces the previous one.
     */
    public String pendingUrl = null;

    /**
     * Returning true means this client consumed the URL and the WebView will not navigate to it;
     * false leaves loading to the WebView. The prefixes are tested in a fixed order: tel:, then
     * mailto:, then the launch scheme.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // startsWith is case-sensitive, so a link written as TEL:123 is not caught here. It goes
        // on to the later checks and normally ends at return false.
        if (url.startsWith("tel:")) {
            // The dialer is opened only when CALL_PHONE is already granted. ACTION_DIAL shows the
            // number in the dialer rather than placing the call.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // Uri.parse keeps the whole string, so tel:123 becomes a Uri with scheme tel and
                // 123 as its scheme-specific part, which the dialer fills in.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // ACTION_DIAL. Catching it turns that case into a toast instead of a crash of
                    // the host activity.
                    activity.startActivity(intent);

                } catch (ActivityNotFoundException e) {

                    // A short toast tells the user that no phone app exists; the URL is still
                    // reported as handled below.
                    Toast.makeText(activity, "系统没有电话应用", Toast.LENGTH_SHORT).show();
                }
            } else {

                // Request code 1 identifies this request in the activity's permission-result
                // callback. Nothing is launched on this pass, so tapping the link only triggers
                // the permission prompt.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 1);
                // Stored so the held-back tel: link stays available after this method has returned
                // true.
                pendingUrl = url;

            }
            // This line follows the if/else, so the log is written for both granted and denied
            // outcomes.
            Log.d("AuthnWebViewClient", " AuthnWebViewActivity tel scheme = " + url);

            // true stops the WebView from trying to load tel: as a page, whichever branch ran
            // above.
            return true;

        } else if (url.startsWith("mailto:")) {

            // ACTION_SENDTO with a mailto: data Uri limits matching apps to email clients. The
            // recipient and any query fields, such as subject, stay inside the parsed Uri.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            // Uses the same fallback as the tel: path: a missing handler ends in a toast, not an
            // uncaught exception.
            try {
                activity.startActivity(intent); // 启动邮件客户端 
            } catch (ActivityNotFoundException e) {
                // A toast tells the user that no email app exists; the URL still counts as
                // handled.
                Toast.makeText(activity, "系统没有邮件应用", Toast.LENGTH_SHORT).show();
            }
            // Logged whether or not a mail app was found, because it sits after the try/catch.
            Log.d("AuthnWebViewClient", " AuthnWebViewActivity mailto scheme = " + url);
            // mailto: needs no runtime permission, so this branch consumes every mailto: URL.
            return true;
        } else if (config != null && url.startsWith(config.launchScheme + ":")) {
            //OAuth2回调地址，解析授权结果
            try {
                // Reached only for URLs of the form "<config.launchScheme>:..."; for example, a scheme
                // of "myapp" matches "myapp:/callback?code=...". The whole redirect, query
                // included, is parsed here.
                Uri uri = Uri.parse(url);
                // The prefix test above appends a colon, so with launchScheme myapp a URL
                // beginning myappx: is not taken as a redirect. A null Uri is only logged, and the
                // method still returns true below, so the WebView never loads the redirect itself.
                if (uri == null) {
                    // The warning includes the full redirect URL, query string included.
                    Log.w(activity.TAG, "oauth2Success , message error" + url);
                } else {
                    // On success only a fixed message is logged; the warning and error paths carry
                    // the URL or the exception text.
                    Log.i(activity.TAG, "oauth2Success redirect received");
                    // extractResponseData turns the redirect Uri into an Intent carrying the
                    // authorization response. A null result means nothing usable was found, and
                    // the token exchange is skipped.
                    Intent intent = activity.extractResponseData(uri);
                    if (intent == null) {
                        // On this path the activity is not finished, so the user stays on the
                        // sign-in page.
                        Logger.error("Failed to extract OAuth2 response from redirect");
                    } else {
                        // This debug line goes through the AppAuth internal Logger rather than
                        // android.util.Log, unlike the surrounding messages.
                        Logger.debug(activity.TAG, "oauth2Success(String message)");
                        // The response Intent is passed to the shared TokenRequestManager
                        // instance, which takes over the exchange outside this client.
                        TokenRequestManager.getInstance().exchangeToken(intent);
                        // finish() runs only after the response has been passed on, so the sign-in
                        // screen closes only when a usable redirect arrived.
                        activity.finish();
                    }
                }
            } catch (Exception e) {
                // Any exception from parsing, extraction or the exchange call is reduced to its
                // message in the log, and the URL is still treated as handled.
                Log.e(activity.TAG, "oauth2SuccessScheme err=" + e.getMessage());
            }
            // Returning true for every launch-scheme URL, whether it succeeded or failed, keeps
            // the WebView from trying to display a custom scheme.
            return true;
        }
        // Every other URL, such as an ordinary http or https page, loads inside the WebView as
        // usual.
        return false;
    }

    //在页面开始加载调用
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // super runs first, so WebViewClient's default page-start handling happens before the
        // bridge work.
        super.onPageStarted(view, url, favicon);
        // Both the notification and the injection depend on listener; with a null listener the
        // page loads without the WebAuthn bridge.
        if (listener != null) {
            // The listener hears about every page start, including ones where webView is null and
            // no script is injected.
            listener.onPageStarted();
            // The script runs on the webView field, not the view argument, so the two must be the
            // same WebView. It expects a global __webauthn_interface__ with addEventListener and
            // postMessage to exist already. Each request is posted as JSON {type, request}, and
            // each reply arrives as a JSON array [status, payload, type] that is routed by the
            // type in slot 2. Any status other than 'success' rejects with a DOMException named
            // NotAllowedError whose message is the payload. Each type keeps one resolve/reject
            // pair, so only the latest call of a type can be settled.
            if (webView != null) {
                //注入WebAuthn桥接脚本
                String webauthn_polyfill_js="\n"+
                        "            // This is the JS that is injected into the web.\n" +
                        "// Modifying this will modify the communication between the phone app and the\n" +
                        "// web app.\n" +
                        "var __webauthn_interface__;\n" +
                        "var __webauthn_hooks__;\n" +
                        "var rj = {};\n" +
                        "(function (__webauthn_hooks__) {\n" +
                        "\n" +
                        "    //Adding event listener to the interface for replies by default\n" +
                        "    __webauthn_interface__.addEventListener('message', onReply);\n" +
                        "    // pendingResolveGet/Create is the thunk to resolve an outstanding get request.\n" +
                        "    var pendingResolveGet = null;\n" +
                        "    var pendingResolveCreate = null;\n" +
                        "    var pendingResolveSupport = null;\n"+
                        "    // pendingRejectGet/Create is the thunk to fail an outstanding request.\n" +
                        "    var pendingRejectGet = null;\n" +
                        "    var pendingRejectCreate = null;\n" +
                        "    var pendingRejectSupport = null;\n"+
                        "    var pendingResolveInject = null;\n" +
                        "    var pendingRejectInject = null;\n" +
                        "\n" +
                        "    var pendingResolveAuthSucess = null;\n" +
                        "    var pendingRejectAuthSucess = null;\n" +
                        "\n" +
                        "    var pendingResolveAuthFailed = null;\n" +
                        "    var pendingRejectAuthFailed = null;\n" +
                        "\n" +
                        "\n" +
                        "\n" +
                        "    // create overrides 'navigator.credentials.create' which proxies webauthn requests\n" +
                        "    // to the create embedder\n" +
                        "    function create(request) {\n" +
                        "        if (!(\"publicKey\" in request)) {\n" +
                        "            return __webauthn_hooks__.originalCreateFunction.call(navigator.credentials, request);\n" +
                        "        }\n" +
                        "        var ret = new Promise(function (resolve, reject) {\n" +
                        "            pendingResolveCreate = resolve;\n" +
                        "            pendingRejectCreate = reject;\n" +
                        "        });\n" +
                        "        var temppk = request.publicKey;\n" +
                        "        if (temppk.hasOwnProperty('challenge')) {\n" +
                        "            var str = CM_base64url_encode(temppk.challenge);\n" +
                        "            temppk.challenge = str;\n" +
                        "        }\n" +
                        "        if (temppk.hasOwnProperty('user') && temppk.user.hasOwnProperty('id')) {\n" +
                        "            var encodedString = CM_base64url_encode(temppk.user.id);\n" +
                        "            temppk.user.id = encodedString;\n" +
                        "        }\n" +
                        "        var jsonObj = {\"type\":\"create\", \"request\":temppk}\n" +
                        "\n" +
                        "        var json = JSON.stringify(jsonObj);\n" +
                        "        __webauthn_interface__.postMessage(json);\n" +
                        "        return ret;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.create = create;\n" +
                        "    // get overrides `navigator.credentials.get` and proxies any WebAuthn\n" +
                        "    // requests to the get embedder.\n" +
                        "    function get(request) {\n" +
                        "        if (!(\"publicKey\" in request)) {\n" +
                        "            return __webauthn_hooks__.originalGetFunction.call(navigator.credentials, request);\n" +
                        "        }\n" +
                        "        var ret = new Promise(function (resolve, reject) {\n" +
                        "            pendingResolveGet = resolve;\n" +
                        "            pendingRejectGet = reject;\n" +
                        "        });\n" +
                        "        var temppk = request.publicKey;\n" +
                        "        if (temppk.hasOwnProperty('challenge')) {\n" +
                        "            var str = CM_base64url_encode(temppk.challenge);\n" +
                        "            temppk.challenge = str;\n" +
                        "        }\n" +
                        "        var jsonObj = {\"type\":\"get\", \"request\":temppk}\n" +
                        "\n" +
                        "        var json = JSON.stringify(jsonObj);\n" +
                        "        __webauthn_interface__.postMessage(json);\n" +
                        "        return ret;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.get = get;\n" +
                        "    ////////////////////////////////////////////////////////\n" +
                        "    function setAuthnSuccess(request) {\n" +
                        "\n" +
                        "        console.log(\"in web setAuthnSuccess comming: \" );\n" +
                        "        var ret = new Promise(function (resolve, reject) {\n" +
                        "          pendingResolveAuthSucess = resolve;\n" +
                        "          pendingRejectAuthSucess = reject;\n" +
                        "        });\n" +
                        "\n" +
                        "\n" +
                        "        var jsonObj = {\"type\":\"setAuthnSuccess\", \"request\":{...request}}\n" +
                        "\n" +
                        "\n" +
                        "        var json = JSON.stringify(jsonObj);\n" +
                        "        __webauthn_interface__.postMessage(json);\n" +
                        "        return ret;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.setAuthnSuccess = setAuthnSuccess;\n" +
                        "\n" +
                        "    function onReplySetAuthnSuccess(reply) {\n" +
                        "        if (pendingResolveAuthSucess === null || pendingRejectAuthSucess === null) {\n" +
                        "            console.log(\"Reply failure: Resolve: \" + pendingResolveAuthSucess +\n" +
                        "            \" and reject: \" + pendingRejectAuthSucess);\n" +
                        "            return;\n" +
                        "        }\n" +
                        "\n" +
                        "        if (reply[0] != 'success') {\n" +
                        "            var reject = pendingRejectAuthSucess;\n" +
                        "            pendingResolveAuthSucess = null;\n" +
                        "            pendingRejectAuthSucess = null;\n" +
                        "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                        "            return;\n" +
                        "        }\n" +
                        "       console.log( \"SetAuthnSuccess=\"+JSON.stringify(reply[1]));\n" +
                        "        var resolve = pendingResolveAuthSucess;\n" +
                        "        pendingResolveAuthSucess = null;\n" +
                        "        pendingRejectAuthSucess = null;\n" +
                        "        resolve(reply[1]);\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.onReplySetAuthnSuccess = onReplySetAuthnSuccess;\n" +
                        "\n" +
                        "\n" +
                        "\t///////////////////////////////////////////////////////////\n" +
                        "\tfunction setAuthnFailure(request) {\n" +
                        "\n" +
                        "        console.log(\"in web setAuthnFailure comming: \" );\n" +
                        "        var ret = new Promise(function (resolve, reject) {\n" +
                        "            pendingResolveAuthFailed = resolve;\n" +
                        "            pendingRejectAuthFailed = reject;\n" +
                        "        });\n" +
                        "\n" +
                        "\n" +
                        "        var jsonObj = {\"type\":\"setAuthnFailure\", \"request\":{...request}}\n" +
                        "\n" +
                        "\n" +
                        "        var json = JSON.stringify(jsonObj);\n" +
                        "        __webauthn_interface__.postMessage(json);\n" +
                        "        return ret;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.setAuthnFailure = setAuthnFailure;\n" +
                        "\n" +
                        "    function onReplySetAuthnFailure(reply) {\n" +
                        "\n" +
                        "        if (pendingResolveAuthFailed === null || pendingRejectAuthFailed === null) {\n" +
                        "            console.log(\"Reply failure: Resolve: \" + pendingResolveAuthFailed +\n" +
                        "            \" and reject: \" + pendingRejectAuthFailed);\n" +
                        "            return;\n" +
                        "        }\n" +
                        "\n" +
                        "        if (reply[0] != 'success') {\n" +
                        "            var reject = pendingRejectAuthFailed;\n" +
                        "            pendingResolveAuthFailed = null;\n" +
                        "            pendingRejectAuthFailed = null;\n" +
                        "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                        "            return;\n" +
                        "        }\n" +
                        "       console.log( \"setAuthnFailure=\"+JSON.stringify(reply[1]));\n" +
                        "        var resolve = pendingResolveAuthFailed;\n" +
                        "        pendingResolveAuthFailed = null;\n" +
                        "        pendingRejectAuthFailed = null;\n" +
                        "        resolve(reply[1]);\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.onReplySetAuthnFailure = onReplySetAuthnFailure;\n" +
                        "    ///////////////////////////////////////////////////////////\n" +
                        "    function isWebViewSupportFido2(request) {\n" +
                        "        var ret = new Promise(function (resolve, reject) {\n" +
                        "\n" +
                        "          pendingResolveSupport = resolve;\n" +
                        "          pendingRejectSupport = reject;\n" +
                        "\n" +
                        "        });\n" +
                        "       var jsonObj = {\"type\":\"isWebViewSupportFido2\", \"request\":{}}\n" +
                        "        var json = JSON.stringify(jsonObj);\n" +
                        "        __webauthn_interface__.postMessage(json);\n" +
                        "        return ret;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.isWebViewSupportFido2=isWebViewSupportFido2;\n" +
                        "\n" +
                        "    function onReplyWebViewSupportFido2(reply) {\n" +
                        "        if (pendingResolveSupport === null || pendingRejectSupport === null) {\n" +
                        "            console.log(\"Reply failure: Resolve: \" + pendingResolveSupport +\n" +
                        "            \" and reject: \" + pendingRejectSupport);\n" +
                        "            return;\n" +
                        "        }\n" +
                        "       \n" +
                        "\n" +
                        "        if (reply[0] != 'success') {\n" +
                        "            var reject = pendingRejectSupport;\n" +
                        "            pendingResolveSupport = null;\n" +
                        "            pendingRejectSupport = null;\n" +
                        "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                        "            return;\n" +
                        "        }\n" +
                        "\n" +
                        "       console.log( \"issupport=\"+JSON.stringify(reply[1]));\n" +
                        "        var resolve = pendingResolveSupport;\n" +
                        "        pendingResolveSupport = null;\n" +
                        "        pendingRejectSupport = null;\n" +
                        "        resolve(reply[1]);\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.onReplyWebViewSupportFido2 = onReplyWebViewSupportFido2;\n" +
                        "    /////////////////////////////////////////////////////\n" +
                        "    function OpenSystemBrowser(request) {\n" +
                        "       var url\n" +
                        "        if (request.hasOwnProperty('url')) {\n" +
                        "            url = CM_base64url_encode(new TextEncoder().encode(request.url));\n" +
                        "        }\n" +
                        "\n" +
                        "        var jsonObj = {\"type\":\"OpenSystemBrowser\", \"request\":{\"url\":url}}\n" +
                        "\n" +
                        "        var json = JSON.stringify(jsonObj);\n" +
                        "        __webauthn_interface__.postMessage(json);\n" +
                        "        return;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.OpenSystemBrowser = OpenSystemBrowser;\n" +
                        "    ////////////////////////////////////////\n" +
                        "    function InjectFido2(request) {\n" +
                        "       var ret = new Promise(function (resolve, reject) {\n" +
                        "            pendingResolveInject = resolve;\n" +
                        "            pendingRejectInject = reject;\n" +
                        "        });\n" +
                        "       var jsonObj = {\"type\":\"InjectFido2\", \"request\":{}}\n" +
                        "        var json = JSON.stringify(jsonObj);\n" +
                        "        __webauthn_interface__.postMessage(json);\n" +
                        "        return ret;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.InjectFido2 = InjectFido2;\n" +
                        "\n" +
                        "    function onReplyInjectFido2(reply) {\n" +
                        "        if (pendingResolveInject === null || pendingRejectInject === null) {\n" +
                        "            console.log(\"Reply failure: Resolve: \" + pendingResolveInject +\n" +
                        "            \" and reject: \" + pendingRejectInject);\n" +
                        "            return;\n" +
                        "        }\n" +
                        "\n" +
                        "        if (reply[0] != 'success') {\n" +
                        "            var reject = pendingRejectInject;\n" +
                        "            pendingResolveInject = null;\n" +
                        "            pendingRejectInject = null;\n" +
                        "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                        "            return;\n" +
                        "        }\n" +
                        "        var resolve = pendingResolveInject;\n" +
                        "        pendingResolveInject = null;\n" +
                        "        pendingRejectInject = null;\n" +
                        "        resolve(reply[1]);\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.onReplyInjectFido2 = onReplyInjectFido2;\n" +
                        "    ///////////////////////////////////////////\n" +
                        "\n" +
                        "    // The embedder gives replies back here, caught by the event listener.\n" +
                        "    function onReply(msg) {\n" +
                        "        console.log(\" native  call back js\")\n" +
                        "        var reply = JSON.parse(msg.data);\n" +
                        "        \n" +
                        "        var type = reply[2];\n" +
                        "        if(type === \"get\") {\n" +
                        "            onReplyGet(reply);\n" +
                        "        } else if (type === \"create\") {\n" +
                        "            onReplyCreate(reply);\n" +
                        "        } else if(type === \"setAuthnSuccess\")\n" +
                        "       {\n" +
                        "          onReplySetAuthnSuccess(reply)\n" +
                        "       }  \n" +
                        "\t   else if(type === \"setAuthnFailure\")\n" +
                        "       {\n" +
                        "          onReplySetAuthnFailure(reply)\n" +
                        "       }  \n" +
                        "       else if(type === \"isWebViewSupportFido2\")\n" +
                        "       {\n" +
                        "          onReplyWebViewSupportFido2(reply)\n" +
                        "       }\n" +
                        "       else if(type === \"InjectFido2\")\n" +
                        "       {\n" +
                        "          onReplyInjectFido2(reply)\n" +
                        "       }\n" +
                        "       else {\n" +
                        "            console.log(\"Incorrect response format for reply\");\n" +
                        "        }\n" +
                        "    }\n" +
                        "\n" +
                        "    // Resolves what is expected for get, called when the embedder is ready\n" +
                        "    function onReplyGet(reply) {\n" +
                        "        if (pendingResolveGet === null || pendingRejectGet === null) {\n" +
                        "            console.log(\"Reply failure: Resolve: \" + pendingResolveCreate +\n" +
                        "                    \" and reject: \" + pendingRejectCreate);\n" +
                        "            return;\n" +
                        "        }\n" +
                        "        if (reply[0] != 'success') {\n" +
                        "            var reject = pendingRejectGet;\n" +
                        "            pendingResolveGet = null;\n" +
                        "            pendingRejectGet = null;\n" +
                        "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                        "            return;\n" +
                        "        }\n" +
                        "        var cred = credentialManagerDecode(reply[1]);\n" +
                        "        var resolve = pendingResolveGet;\n" +
                        "        pendingResolveGet = null;\n" +
                        "        pendingRejectGet = null;\n" +
                        "        resolve(cred);\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.onReplyGet = onReplyGet;\n" +
                        "    // This a specific decoder for expected types contained in PublicKeyCredential json\n" +
                        "    function CM_base64url_decode(value) {\n" +
                        "        var m = value.length % 4;\n" +
                        "        return Uint8Array.from(atob(value.replace(/-/g, '+')\n" +
                        "            .replace(/_/g, '/')\n" +
                        "            .padEnd(value.length + (m === 0 ? 0 : 4 - m), '=')), function (c)\n" +
                        "            { return c.charCodeAt(0); }).buffer;\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.CM_base64url_decode = CM_base64url_decode;\n" +
                        "    function CM_base64url_encode(buffer) {\n" +
                        "        return btoa(Array.from(new Uint8Array(buffer), function (b)\n" +
                        "        { return String.fromCharCode(b); }).join(''))\n" +
                        "            .replace(/\\+/g, '-')\n" +
                        "            .replace(/\\//g, '_')\n" +
                        "            .replace(/=+$/, '');\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.CM_base64url_encode = CM_base64url_encode;\n" +
                        "    // Resolves what is expected for create, called when the embedder is ready\n" +
                        "    function onReplyCreate(reply) {\n" +
                        "        if (pendingResolveCreate === null || pendingRejectCreate === null) {\n" +
                        "            console.log(\"Reply failure: Resolve: \" + pendingResolveCreate +\n" +
                        "            \" and reject: \" + pendingRejectCreate);\n" +
                        "            return;\n" +
                        "        }\n" +
                        "\n" +
                        "        if (reply[0] != 'success') {\n" +
                        "            var reject = pendingRejectCreate;\n" +
                        "            pendingResolveCreate = null;\n" +
                        "            pendingRejectCreate = null;\n" +
                        "            reject(new DOMException(reply[1], \"NotAllowedError\"));\n" +
                        "            return;\n" +
                        "        }\n" +
                        "        var cred = credentialManagerDecode(reply[1]);\n" +
                        "        var resolve = pendingResolveCreate;\n" +
                        "        pendingResolveCreate = null;\n" +
                        "        pendingRejectCreate = null;\n" +
                        "        resolve(cred);\n" +
                        "    }\n" +
                        "    __webauthn_hooks__.onReplyCreate = onReplyCreate;\n" +
                        "    /**\n" +
                        "     * This decodes the output from the credential manager flow to parse back into URL format. Both\n" +
                        "     * get and create flows ultimately return a PublicKeyCredential object.\n" +
                        "     * @param json_result\n" +
                        "     */\n" +
                        "    function credentialManagerDecode(decoded_reply_string) {\n" +
                        "       var decoded_reply = JSON.parse(decoded_reply_string);\n" +
                        "        decoded_reply.rawId = CM_base64url_decode(decoded_reply.rawId);\n" +
                        "        decoded_reply.response.clientDataJSON = CM_base64url_decode(decoded_reply.response.clientDataJSON);\n" +
                        "        if (decoded_reply.response.hasOwnProperty('attestationObject')) {\n" +
                        "            decoded_reply.response.attestationObject = CM_base64url_decode(decoded_reply.response.attestationObject);\n" +
                        "        }\n" +
                        "        if (decoded_reply.response.hasOwnProperty('authenticatorData')) {\n" +
                        "            decoded_reply.response.authenticatorData = CM_base64url_decode(decoded_reply.response.authenticatorData);\n" +
                        "        }\n" +
                        "        if (decoded_reply.response.hasOwnProperty('signature')) {\n" +
                        "            decoded_reply.response.signature = CM_base64url_decode(decoded_reply.response.signature);\n" +
                        "        }\n" +
                        "        if (decoded_reply.response.hasOwnProperty('userHandle')) {\n" +
                        "            decoded_reply.response.userHandle = CM_base64url_decode(decoded_reply.response.userHandle);\n" +
                        "        }\n" +
                        "        decoded_reply.getClientExtensionResults = function getClientExtensionResults() { return {}; };\n" +
                        "        return decoded_reply;\n" +
                        "    }\n" +
                        "})(__webauthn_hooks__ || (__webauthn_hooks__ = {}));\n" +
                        "__webauthn_hooks__.originalGetFunction = navigator.credentials.get;\n" +
                        "__webauthn_hooks__.originalCreateFunction = navigator.credentials.create;\n" +
                        "navigator.credentials.get = __webauthn_hooks__.get;\n" +
                        "navigator.credentials.create = __webauthn_hooks__.create;\n" +
                        "rj.setAuthnSuccess=__webauthn_hooks__.setAuthnSuccess;\n" +
                        "rj.setAuthnFailure=__webauthn_hooks__.setAuthnFailure;\n" +
                        "rj.isWebViewSupportFido2=__webauthn_hooks__.isWebViewSupportFido2;\n" +
                        "rj.OpenSystemBrowser=__webauthn_hooks__.OpenSystemBrowser;\n" +
                        "rj.InjectFido2=__webauthn_hooks__.InjectFido2;\n" +
                        "// Some sites test that `typeof window.PublicKeyCredential` is\n" +
                        "// `function`.\n" +
                        "window.PublicKeyCredential = (function () { });\n" +
                        "window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable =\n" +
                        "    function () {\n" +
                        "        return Promise.resolve(false);\n" +
                        "    };\n" +
                        "\n" +
                        "\n" +
                        "    window.rj = rj\n" +
                        "        ";
                // The null callback discards the script's result. After the script runs, get and
                // create forward only requests that contain publicKey; other requests go to the
                // originals, which must be saved before the overrides or they would point at the
                // hooks themselves. The challenge and user.id are rewritten in place as base64url:
                // bytes FB FF become '+/8=' through btoa, then '-_8'. Decoding '-_8' (length 3, so
                // one '=' is padded) restores FB FF. Credential payloads are parsed from JSON
                // strings and their binary fields turned back into ArrayBuffers. OpenSystemBrowser
                // expects no reply.
                webView.evaluateJavascript(webauthn_polyfill_js,null);
            }
        }
    }


}
