/*
 * Bridges a WebView page's WebAuthn calls and login-result calls to native code. The script in
 * INJECTED_VAL replaces navigator.credentials.get and create and exposes window.rj functions; each
 * posts a JSON {type, request} message over the __webauthn_interface__ object. onPostMessage
 * parses that message, rejects subframes and non-https origins, and launches a job on the main
 * scope that matches the type. Create and get requests go to the activity's authnHandler, and
 * their reply channel is parked in pendingReplies until register, auth or reportFailure answer the
 * page. Replies built here are JSON arrays [status, payload, type], which the script's onReply
 * routes by the third element to the pending promise of that type. The shared flags
 * pendingNavigation and blockRequests let onPageStarted suppress results that arrive after a new
 * page starts loading.
 */
package app.fido.callback

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.auth.AuthnManager
import app.auth.TokenRequestManager
import app.auth.core.BrowserHelper
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import net.openid.appauth.internal.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.HashMap

/**
 * Receives every message the page posts through the injected interface and holds the page's reply
 * channels between a request and its answer. The activity it is built with supplies the
 * authenticator handler, response extraction and finishing.
 */
class PasskeyWebListener(
    webviewActivity: AuthnWebViewActivity
) : WebViewCompat.WebMessageListener {

    /**
     * The type strings here are matched against the "type" field the script posts and the third
     * reply element the script checks in onReply, so both sides must change together.
     */
    companion object {
        const val TAG = "PasskeyWebListener"
        /**
         * The injected script calls addEventListener and postMessage on a global of this name, so
         * the listener must be registered with the WebView under exactly this name.
         */
        const val INTERFACE_NAME = "__webauthn_interface__"
        /**
         * Key of the request payload in each posted message. The script sends an object there, and
         * Android's org.json getString returns that nested object as its JSON text.
         */
        const val REQUEST_KEY = "request"
        /**
         * Key whose value selects the branch in onPostMessage and becomes the third element of
         * every reply.
         */
        const val TYPE_KEY = "type"
        /**
         * Used both as a message type and as the pendingReplies key for an outstanding
         * registration.
         */
        const val CREATE_UNIQUE_KEY = "create"
        /**
         * Used both as a message type and as the pendingReplies key for an outstanding
         * authentication.
         */
        const val GET_UNIQUE_KEY = "get"

        /**
         * Posted by rj.setAuthnSuccess with the page's result fields; handled by
         * handleSetAuthnSuccess through its job.
         */
        const val  AUTHN_AUTHNSUCESS="setAuthnSuccess"
        /**
         * Posted by rj.setAuthnFailure with "ret" and optionally "errmsg"; handled by
         * handleSetAuthnFailure through its job.
         */
        const val  AUTHN_AUTHNFAILED="setAuthnFailure"
        /**
         * Posted with an empty request; the answer is {"support": boolean} built in
         * handleIsWebViewSupportFido2.
         */
        const val  AUTHN_GETWEBVIEWFIDO2INFO="isWebViewSupportFido2"
        /**
         * The script posts this type with a base64url-encoded URL and waits for no reply.
         * onPostMessage has no branch for it, so such messages reach only the final log line.
         */
        const val  AUTHN_OPENSYSTEMBROWSER="OpenSystemBrowser"
        /**
         * Posted with an empty request; handleInjectFido2 only parks the channel under this key.
         */
        const val  AUTHN_INJECTFIDO2="InjectFido2"
        // The JavaScript injected into the page; it routes WebAuthn and authentication calls to the app.
        const val INJECTED_VAL = """
            // This is the JS that is injected into the web.
// Modifying this will modify the communication between the phone app and the
// web app.
var __webauthn_interface__;
var __webauthn_hooks__;
var rj = {};
(function (__webauthn_hooks__) {

    //Adding event listener to the interface for replies by default
    __webauthn_interface__.addEventListener('message', onReply);
    // pendingResolveGet/Create is the thunk to resolve an outstanding get request.
    var pendingResolveGet = null;
    var pendingResolveCreate = null;
    var pendingResolveSupport = null;
    // pendingRejectGet/Create is the thunk to fail an outstanding request.
    var pendingRejectGet = null;
    var pendingRejectCreate = null;
    var pendingRejectSupport = null;
    var pendingResolveInject = null;
    var pendingRejectInject = null;

    var pendingResolveAuthSucess = null;
    var pendingRejectAuthSucess = null;

    var pendingResolveAuthFailed = null;
    var pendingRejectAuthFailed = null;



    // create overrides 'navigator.credentials.create' which proxies webauthn requests
    // to the create embedder
    function create(request) {
        if (!("publicKey" in request)) {
            return __webauthn_hooks__.originalCreateFunction.call(navigator.credentials, request);
        }
        var ret = new Promise(function (resolve, reject) {
            pendingResolveCreate = resolve;
            pendingRejectCreate = reject;
        });
        var temppk = request.publicKey;
        if (temppk.hasOwnProperty('challenge')) {
            var str = CM_base64url_encode(temppk.challenge);
            temppk.challenge = str;
        }
        if (temppk.hasOwnProperty('user') && temppk.user.hasOwnProperty('id')) {
            var encodedString = CM_base64url_encode(temppk.user.id);
            temppk.user.id = encodedString;
        }
        var jsonObj = {"type":"create", "request":temppk}

        var json = JSON.stringify(jsonObj);
        __webauthn_interface__.postMessage(json);
        return ret;
    }
    __webauthn_hooks__.create = create;
    // get overrides `navigator.credentials.get` and proxies any WebAuthn
    // requests to the get embedder.
    function get(request) {
        if (!("publicKey" in request)) {
            return __webauthn_hooks__.originalGetFunction.call(navigator.credentials, request);
        }
        var ret = new Promise(function (resolve, reject) {
            pendingResolveGet = resolve;
            pendingRejectGet = reject;
        });
        var temppk = request.publicKey;
        if (temppk.hasOwnProperty('challenge')) {
            var str = CM_base64url_encode(temppk.challenge);
            temppk.challenge = str;
        }
        var jsonObj = {"type":"get", "request":temppk}

        var json = JSON.stringify(jsonObj);
        __webauthn_interface__.postMessage(json);
        return ret;
    }
    __webauthn_hooks__.get = get;
    ////////////////////////////////////////////////////////
    function setAuthnSuccess(request) {

        console.log("in web setAuthnSuccess comming: " );
        var ret = new Promise(function (resolve, reject) {
          pendingResolveAuthSucess = resolve;
          pendingRejectAuthSucess = reject;
        });


        var jsonObj = {"type":"setAuthnSuccess", "request":{...request}}


        var json = JSON.stringify(jsonObj);
        __webauthn_interface__.postMessage(json);
        return ret;
    }
    __webauthn_hooks__.setAuthnSuccess = setAuthnSuccess;

    function onReplySetAuthnSuccess(reply) {
        if (pendingResolveAuthSucess === null || pendingRejectAuthSucess === null) {
            console.log("Reply failure: Resolve: " + pendingResolveAuthSucess +
            " and reject: " + pendingRejectAuthSucess);
            return;
        }

        if (reply[0] != 'success') {
            var reject = pendingRejectAuthSucess;
            pendingResolveAuthSucess = null;
            pendingRejectAuthSucess = null;
            reject(new DOMException(reply[1], "NotAllowedError"));
            return;
        }
       console.log( "SetAuthnSuccess="+JSON.stringify(reply[1]));
        var resolve = pendingResolveAuthSucess;
        pendingResolveAuthSucess = null;
        pendingRejectAuthSucess = null;
        resolve(reply[1]);
    }
    __webauthn_hooks__.onReplySetAuthnSuccess = onReplySetAuthnSuccess;


	///////////////////////////////////////////////////////////
	function setAuthnFailure(request) {

        console.log("in web setAuthnFailure comming: " );
        var ret = new Promise(function (resolve, reject) {
            pendingResolveAuthFailed = resolve;
            pendingRejectAuthFailed = reject;
        });


        var jsonObj = {"type":"setAuthnFailure", "request":{...request}}


        var json = JSON.stringify(jsonObj);
        __webauthn_interface__.postMessage(json);
        return ret;
    }
    __webauthn_hooks__.setAuthnFailure = setAuthnFailure;

    function onReplySetAuthnFailure(reply) {

        if (pendingResolveAuthFailed === null || pendingRejectAuthFailed === null) {
            console.log("Reply failure: Resolve: " + pendingResolveAuthFailed +
            " and reject: " + pendingRejectAuthFailed);
            return;
        }

        if (reply[0] != 'success') {
            var reject = pendingRejectAuthFailed;
            pendingResolveAuthFailed = null;
            pendingRejectAuthFailed = null;
            reject(new DOMException(reply[1], "NotAllowedError"));
            return;
        }
       console.log( "setAuthnFailure="+JSON.stringify(reply[1]));
        var resolve = pendingResolveAuthFailed;
        pendingResolveAuthFailed = null;
        pendingRejectAuthFailed = null;
        resolve(reply[1]);
    }
    __webauthn_hooks__.onReplySetAuthnFailure = onReplySetAuthnFailure;
    ///////////////////////////////////////////////////////////
    function isWebViewSupportFido2(request) {
        var ret = new Promise(function (resolve, reject) {

          pendingResolveSupport = resolve;
          pendingRejectSupport = reject;

        });
       var jsonObj = {"type":"isWebViewSupportFido2", "request":{}}
        var json = JSON.stringify(jsonObj);
        __webauthn_interface__.postMessage(json);
        return ret;
    }
    __webauthn_hooks__.isWebViewSupportFido2=isWebViewSupportFido2;

    function onReplyWebViewSupportFido2(reply) {
        if (pendingResolveSupport === null || pendingRejectSupport === null) {
            console.log("Reply failure: Resolve: " + pendingResolveSupport +
            " and reject: " + pendingRejectSupport);
            return;
        }
       

        if (reply[0] != 'success') {
            var reject = pendingRejectSupport;
            pendingResolveSupport = null;
            pendingRejectSupport = null;
            reject(new DOMException(reply[1], "NotAllowedError"));
            return;
        }

       console.log( "issupport="+JSON.stringify(reply[1]));
        var resolve = pendingResolveSupport;
        pendingResolveSupport = null;
        pendingRejectSupport = null;
        resolve(reply[1]);
    }
    __webauthn_hooks__.onReplyWebViewSupportFido2 = onReplyWebViewSupportFido2;
    /////////////////////////////////////////////////////
    function OpenSystemBrowser(request) {
       var url
        if (request.hasOwnProperty('url')) {
            url = CM_base64url_encode(new TextEncoder().encode(request.url));
        }

        var jsonObj = {"type":"OpenSystemBrowser", "request":{"url":url}}

        var json = JSON.stringify(jsonObj);
        __webauthn_interface__.postMessage(json);
        return;
    }
    __webauthn_hooks__.OpenSystemBrowser = OpenSystemBrowser;
    ////////////////////////////////////////
    function InjectFido2(request) {
       var ret = new Promise(function (resolve, reject) {
            pendingResolveInject = resolve;
            pendingRejectInject = reject;
        });
       var jsonObj = {"type":"InjectFido2", "request":{}}
        var json = JSON.stringify(jsonObj);
        __webauthn_interface__.postMessage(json);
        return ret;
    }
    __webauthn_hooks__.InjectFido2 = InjectFido2;

    function onReplyInjectFido2(reply) {
        if (pendingResolveInject === null || pendingRejectInject === null) {
            console.log("Reply failure: Resolve: " + pendingResolveInject +
            " and reject: " + pendingRejectInject);
            return;
        }

        if (reply[0] != 'success') {
            var reject = pendingRejectInject;
            pendingResolveInject = null;
            pendingRejectInject = null;
            reject(new DOMException(reply[1], "NotAllowedError"));
            return;
        }
        var resolve = pendingResolveInject;
        pendingResolveInject = null;
        pendingRejectInject = null;
        resolve(reply[1]);
    }
    __webauthn_hooks__.onReplyInjectFido2 = onReplyInjectFido2;
    ///////////////////////////////////////////

    // The embedder gives replies back here, caught by the event listener.
    function onReply(msg) {
        console.log(" native  call back js")
        var reply = JSON.parse(msg.data);
        
        var type = reply[2];
        if(type === "get") {
            onReplyGet(reply);
        } else if (type === "create") {
            onReplyCreate(reply);
        } else if(type === "setAuthnSuccess")
       {
          onReplySetAuthnSuccess(reply)
       }  
	   else if(type === "setAuthnFailure")
       {
          onReplySetAuthnFailure(reply)
       }  
       else if(type === "isWebViewSupportFido2")
       {
          onReplyWebViewSupportFido2(reply)
       }
       else if(type === "InjectFido2")
       {
          onReplyInjectFido2(reply)
       }
       else {
            console.log("Incorrect response format for reply");
        }
    }

    // Resolves what is expected for get, called when the embedder is ready
    function onReplyGet(reply) {
        if (pendingResolveGet === null || pendingRejectGet === null) {
            console.log("Reply failure: Resolve: " + pendingResolveCreate +
                    " and reject: " + pendingRejectCreate);
            return;
        }
        if (reply[0] != 'success') {
            var reject = pendingRejectGet;
            pendingResolveGet = null;
            pendingRejectGet = null;
            reject(new DOMException(reply[1], "NotAllowedError"));
            return;
        }
        var cred = credentialManagerDecode(reply[1]);
        var resolve = pendingResolveGet;
        pendingResolveGet = null;
        pendingRejectGet = null;
        resolve(cred);
    }
    __webauthn_hooks__.onReplyGet = onReplyGet;
    // This a specific decoder for expected types contained in PublicKeyCredential json
    function CM_base64url_decode(value) {
        var m = value.length % 4;
        return Uint8Array.from(atob(value.replace(/-/g, '+')
            .replace(/_/g, '/')
            .padEnd(value.length + (m === 0 ? 0 : 4 - m), '=')), function (c)
            { return c.charCodeAt(0); }).buffer;
    }
    __webauthn_hooks__.CM_base64url_decode = CM_base64url_decode;
    function CM_base64url_encode(buffer) {
        return btoa(Array.from(new Uint8Array(buffer), function (b)
        { return String.fromCharCode(b); }).join(''))
            .replace(/\+/g, '-')
            .replace(/\//g, '_')
            .replace(/=+$/, '');
    }
    __webauthn_hooks__.CM_base64url_encode = CM_base64url_encode;
    // Resolves what is expected for create, called when the embedder is ready
    function onReplyCreate(reply) {
        if (pendingResolveCreate === null || pendingRejectCreate === null) {
            console.log("Reply failure: Resolve: " + pendingResolveCreate +
            " and reject: " + pendingRejectCreate);
            return;
        }

        if (reply[0] != 'success') {
            var reject = pendingRejectCreate;
            pendingResolveCreate = null;
            pendingRejectCreate = null;
            reject(new DOMException(reply[1], "NotAllowedError"));
            return;
        }
        var cred = credentialManagerDecode(reply[1]);
        var resolve = pendingResolveCreate;
        pendingResolveCreate = null;
        pendingRejectCreate = null;
        resolve(cred);
    }
    __webauthn_hooks__.onReplyCreate = onReplyCreate;
    /**
     * This decodes the output from the credential manager flow to parse back into URL format. Both
     * get and create flows ultimately return a PublicKeyCredential object.
     * @param json_result
     */
    function credentialManagerDecode(decoded_reply_string) {
       var decoded_reply = JSON.parse(decoded_reply_string);
        decoded_reply.rawId = CM_base64url_decode(decoded_reply.rawId);
        decoded_reply.response.clientDataJSON = CM_base64url_decode(decoded_reply.response.clientDataJSON);
        if (decoded_reply.response.hasOwnProperty('attestationObject')) {
            decoded_reply.response.attestationObject = CM_base64url_decode(decoded_reply.response.attestationObject);
        }
        if (decoded_reply.response.hasOwnProperty('authenticatorData')) {
            decoded_reply.response.authenticatorData = CM_base64url_decode(decoded_reply.response.authenticatorData);
        }
        if (decoded_reply.response.hasOwnProperty('signature')) {
            decoded_reply.response.signature = CM_base64url_decode(decoded_reply.response.signature);
        }
        if (decoded_reply.response.hasOwnProperty('userHandle')) {
            decoded_reply.response.userHandle = CM_base64url_decode(decoded_reply.response.userHandle);
        }
        decoded_reply.getClientExtensionResults = function getClientExtensionResults() { return {}; };
        return decoded_reply;
    }
})(__webauthn_hooks__ || (__webauthn_hooks__ = {}));
__webauthn_hooks__.originalGetFunction = navigator.credentials.get;
__webauthn_hooks__.originalCreateFunction = navigator.credentials.create;
navigator.credentials.get = __webauthn_hooks__.get;
navigator.credentials.create = __webauthn_hooks__.create;
rj.setAuthnSuccess=__webauthn_hooks__.setAuthnSuccess;
rj.setAuthnFailure=__webauthn_hooks__.setAuthnFailure;
rj.isWebViewSupportFido2=__webauthn_hooks__.isWebViewSupportFido2;
rj.OpenSystemBrowser=__webauthn_hooks__.OpenSystemBrowser;
rj.InjectFido2=__webauthn_hooks__.InjectFido2;
// Some sites test that `typeof window.PublicKeyCredential` is
// `function`.
window.PublicKeyCredential = (function () { });
window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable =
    function () {
        return Promise.resolve(false);
    };


    window.rj = rj
        """
        const val INJECTED_VAL_old = """
        var __webauthn_interface__,__webauthn_hooks__;!function(e){console.log("In the hook."),__webauthn_interface__.addEventListener("message",function e(n){var r=JSON.parse(n.data),t=r[2];"get"===t?o(r):"create"===t?u(r):console.log("Incorrect response format for reply")});var n=null,r=null,t=null,a=null;function o(e){if(null!==n&&null!==t){if("success"!=e[0]){var r=t;n=null,t=null,r(new DOMException(e[1],"NotAllowedError"));return}var a=i(e[1]),o=n;n=null,t=null,o(a)}}function l(e){console.log("l function Here: "+e);var n=e.length%4;return Uint8Array.from(atob(e.replace(/-/g,"+").replace(/_/g,"/").padEnd(e.length+(0===n?0:4-n),"=")),function(e){return e.charCodeAt(0)}).buffer}function s(e){return btoa(Array.from(new Uint8Array(e),function(e){return String.fromCharCode(e)}).join("")).replace(/\+/g,"-").replace(/\//g,"_").replace(/=+$/,"")}function u(e){if(null===r||null===a){console.log("Here: "+r+" and reject: "+a);return}if(console.log("Output back: "+e),"success"!=e[0]){var n=a;r=null,a=null,n(new DOMException(e[1],"NotAllowedError"));return}var t=i(e[1]),o=r;r=null,a=null,o(t)}function i(m){return console.log("Here is the response from credential manager: "+m),console.log(m instanceof Object),e= JSON.parse(m),e.rawId=l(e.rawId),e.response.clientDataJSON=l(e.response.clientDataJSON),e.response.hasOwnProperty("attestationObject")&&(e.response.attestationObject=l(e.response.attestationObject)),e.response.hasOwnProperty("authenticatorData")&&(e.response.authenticatorData=l(e.response.authenticatorData)),e.response.hasOwnProperty("signature")&&(e.response.signature=l(e.response.signature)),e.response.hasOwnProperty("userHandle")&&(e.response.userHandle=l(e.response.userHandle)),e.getClientExtensionResults=function e(){return{}},e}e.create=function n(t){if(!("publicKey"in t))return e.originalCreateFunction(t);var o=new Promise(function(e,n){r=e,a=n}),l=t.publicKey;if(l.hasOwnProperty("challenge")){var u=s(l.challenge);l.challenge=u}if(l.hasOwnProperty("user")&&l.user.hasOwnProperty("id")){var i=s(l.user.id);l.user.id=i}var c=JSON.stringify({type:"create",request:l});return __webauthn_interface__.postMessage(c),o},e.get=function r(a){if(!("publicKey"in a))return e.originalGetFunction(a);var o=new Promise(function(e,r){n=e,t=r}),l=a.publicKey;if(l.hasOwnProperty("challenge")){var u=s(l.challenge);l.challenge=u}var i=JSON.stringify({type:"get",request:l});return __webauthn_interface__.postMessage(i),o},e.onReplyGet=o,e.CM_base64url_decode=l,e.CM_base64url_encode=s,e.onReplyCreate=u}(__webauthn_hooks__||(__webauthn_hooks__={})),__webauthn_hooks__.originalGetFunction=navigator.credentials.get,__webauthn_hooks__.originalCreateFunction=navigator.credentials.create,navigator.credentials.get=__webauthn_hooks__.get,navigator.credentials.create=__webauthn_hooks__.create,window.PublicKeyCredential=function(){},window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable=function(){return Promise.resolve(!1)};
        """
    }

    /**
     * Source of authnHandler, extractResponseData, TAG, finish and applicationContext for the
     * handlers below.
     */
    private val activity: AuthnWebViewActivity = webviewActivity

    /**
     * Read only by onPageStarted here. Every path that finishes or rejects a request clears it, so
     * a later page load no longer blocks results.
     */
    var pendingNavigation = false
    /**
     * While true, auth and register return early and leave their channel in pendingReplies
     * unanswered. In this class only onPageStarted sets it to true; a new message from the main
     * frame or any handled request resets it.
     */
    private var blockRequests = false

    // Scope in which the messages coming from the page are handled.
    private var scope: CoroutineScope = MainScope()

    // Sends a reply back to the page.
    interface ReplyChannel {
        // Delivers one reply string to the page, where the script's onReply JSON-parses it.
        fun send(message: String?)
    }

    /**
     * Wraps the JavaScriptReplyProxy tied to the frame that sent the message, so the reply reaches
     * that frame's listener.
     */
    class ReplyProxyChannel(private val proxy: androidx.webkit.JavaScriptReplyProxy) : ReplyChannel {
        override fun send(message: String?) {
            try {
                // A null message makes the non-null assertion throw inside the try. That throw,
                // like any failure from the proxy, is only logged, so send never propagates an
                // exception to callers.
                proxy.postMessage(message!!)
            } catch (e: Throwable) {
                Log.i(TAG, "Reply failure due to: " + e.message)
            }
        }
    }

    /**
     * Keyed by request type, so only one channel per type is held. A second create or get before
     * the first is answered replaces the earlier channel, and the script likewise keeps only its
     * newest resolve/reject pair per type.
     */
    val pendingReplies = HashMap<String, ReplyChannel>()

    /**
     * Validates one posted message and dispatches it. The type is parsed before the frame and
     * origin checks so that rejections can still be routed by the script. Every accepted branch
     * returns after launching its job, and only unmatched types reach the end.
     */
    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean,  replyProxy: androidx.webkit.JavaScriptReplyProxy) {

        Log.i(TAG,"In Post Message : " + message + " source: " + sourceOrigin)

        // Messages without string data (for example array-buffer messages) are dropped without any
        // reply, so a page promise waiting on them stays pending.
        val str = message.data ?: return

        // A fresh wrapper per message, because each message carries its own reply proxy.
        val replyChannel = ReplyProxyChannel(replyProxy)

        val type: String
        val request_str: String
        // Both keys are required: a message missing "type" or "request" throws JSONException and
        // is dropped without a reply. The script always sends "request", using {} for the support
        // and inject calls.
        try {
            val cred_json = JSONObject(str)
            type = cred_json.getString(TYPE_KEY)

            request_str = cred_json.getString(REQUEST_KEY)
        } catch (e: JSONException) {
            Log.i(TAG,"Incorrect request json")
            return
        }

          // Logs the full raw message text, request payload included.
          Log.i(TAG,"application:|||||"+str)

        // Frame check: a message from any frame other than the main one is answered with ["error",
        // text, type], rejecting the promise in that frame, and also shown as a toast.
        if (!isMainFrame) {
            // Subframes should not be able to use Webauthn
            pendingNavigation = false
            blockRequests = false
            sendErrorReply(replyChannel, "requests from subframes are not supported" ,type)
            return
        }

        if (sourceOrigin.scheme?.lowercase() != "https") {
            pendingNavigation = false
            blockRequests = false
            sendErrorReply(replyChannel, "WebAuthn not permitted for current URL" ,type)
            return
        }

        // Clears any block left by a previous page load once a valid main-frame request arrives,
        // before the matching job runs.
        blockRequests = false

        // Each job class receives this listener, the raw request JSON text and the reply channel,
        // and runs on MainScope. Create and get jobs also receive the type string.
        when (type) {
            CREATE_UNIQUE_KEY -> {
                // Launched rather than run inline because the job's run is called from a
                // coroutine, and this callback must return promptly.
                scope.launch { CreateFlowJob(this@PasskeyWebListener, request_str, replyChannel, type).run() }
                return
            }
            // Support query; the script resolves its promise with the {"support": ...} object from
            // the reply.
            AUTHN_GETWEBVIEWFIDO2INFO -> {
                scope.launch { GetWebViewSupportFido2Job(this@PasskeyWebListener, request_str, replyChannel).run() }
                return
            }
            GET_UNIQUE_KEY -> {
                scope.launch { GetFlowJob(this@PasskeyWebListener, request_str, replyChannel, type).run() }
                return
            }
            AUTHN_INJECTFIDO2 -> {
                scope.launch { InjectFido2Job(this@PasskeyWebListener, request_str, replyChannel).run() }
                return
            }
            // Both login-result types are handled off this callback in their own coroutine, the
            // same as the credential flows.
            AUTHN_AUTHNSUCESS -> {
                scope.launch { SetAuthnSuccessJob(this@PasskeyWebListener, request_str, replyChannel).run() }
                return

            }
			AUTHN_AUTHNFAILED -> {
                scope.launch { SetAuthnFailedJob(this@PasskeyWebListener, request_str, replyChannel).run() }
                return

            }
        }
        // Reached for any type not listed above, including OpenSystemBrowser; no reply is sent.
        Log.i(TAG,"Incorrect request json")
        return
    }

    /**
     * Starts a passkey registration through the activity's authnHandler. When startRegistration
     * returns true, the channel is parked under "create" for register or reportFailure to answer
     * later. When there is no handler or it returns false, the page gets an error reply at once,
     * using text from Fido2ErrorMap.
     */
    suspend fun handleCreateFlow(requestJson: String, replyChannel: ReplyChannel) {
        val authnHandler = activity.authnHandler
        if (authnHandler != null && authnHandler.startRegistration(requestJson)) {
            pendingReplies[CREATE_UNIQUE_KEY] = replyChannel
            Log.i(TAG,"handleCreateFlow: In")
            blockRequests = false
        } else {
            // The same generic lookup is used for both create and get failures, so the page cannot
            // tell a missing handler from a refused start.
            val unknownError = app.auth.core.Fido2ErrorMap.lookupError("common-fido2", -1)
            pendingNavigation = false
            blockRequests = false
            sendErrorReply(replyChannel, unknownError, CREATE_UNIQUE_KEY)
        }
    }

    /**
     * Mirror of handleCreateFlow for sign-in: a true result from startAuthentication parks the
     * channel under "get", and auth or reportFailure later resolves or rejects the page's
     * navigator.credentials.get promise.
     */
    suspend fun handleGetFlow(requestJson: String, replyChannel: ReplyChannel) {
        Log.i(TAG,"handleGetFlow: In")
        val authnHandler = activity.authnHandler
        if (authnHandler != null && authnHandler.startAuthentication(requestJson)) {
            pendingReplies[GET_UNIQUE_KEY] = replyChannel
            blockRequests = false
        } else {
            val unknownError = app.auth.core.Fido2ErrorMap.lookupError("common-fido2", -1)
            pendingNavigation = false
            blockRequests = false
            sendErrorReply(replyChannel, unknownError, GET_UNIQUE_KEY)
        }
    }

    /**
     * Only parks the channel under InjectFido2 and sends nothing. The page's InjectFido2 promise
     * resolves only when a reply whose third element is "InjectFido2" arrives.
     */
    suspend fun handleInjectFido2(requestJson: String, replyChannel: ReplyChannel) {
        pendingReplies[AUTHN_INJECTFIDO2] = replyChannel
    }

    /**
     * Answers at once without parking the channel. A missing handler counts as unsupported, so the
     * reply is ["success",{"support":false},"isWebViewSupportFido2"], and the page's promise
     * resolves with {"support":false}.
     */
    suspend fun handleIsWebViewSupportFido2(replyChannel: ReplyChannel?) {
        val authnHandler = activity.authnHandler
        val supportFido2 = authnHandler?.isAvailable() ?: false

        val successObj = JSONObject()
        successObj.put("support", supportFido2)
        val success = ArrayList<Any>().apply {
            add("success")
            add(successObj)
            add(AUTHN_GETWEBVIEWFIDO2INFO)
        }
        // A null channel means the answer is built but never sent.
        replyChannel?.send(org.json.JSONArray(success).toString())
    }

    /**
     * Reports a page-side login failure to AuthnManager and closes the activity. Given
     * {"ret":-3,"errmsg":"denied"}, it calls notifyFailure(-3, "denied"), finishes the activity
     * and replies {"ret":"ok"}. Without "ret", or on malformed JSON, nothing is notified and the
     * reply carries {"ret":"error"}.
     */
    suspend fun handleSetAuthnFailure(requestJson: String, replyChannel: ReplyChannel?) {
        val retObj = JSONObject()
        var retVal = "error"
        try {
            val json = JSONObject(requestJson)
            if(json.has("ret") == true){
                // org.json's getInt also coerces numeric strings such as "5", and throws
                // JSONException for non-numeric values, which lands in the "error" path.
                var ret = json.getInt("ret")
                // An absent "errmsg" is passed on as the empty string.
                var errMsg = ""

                if(json.has("errmsg") == true){
                    errMsg = json.getString("errmsg")
                }
                AuthnManager.getInstance(activity).notifyFailure(ret, errMsg)
                activity.finish()
                retVal = "ok"
            }
        } catch (ignored: JSONException) {
            // A malformed request is answered with "error".
        }
        // The status element is "success" even when retVal is "error", so the page's promise
        // resolves with {"ret":"error"} instead of rejecting.
        retObj.put("ret", retVal)

        val success = ArrayList<Any>().apply {
            add("success")
            add(retObj)
            add(AUTHN_AUTHNFAILED)
        }
        replyChannel?.send(org.json.JSONArray(success).toString())
    }


    /**
     * Rebuilds an OAuth2 redirect URI from the page's JSON and completes the login with it. For
     * {"launch":"myapp","code":"a b","state":"s"} the builder produces
     * "myapp:/oauth2redirect?code=a+b&state=s". If the activity can extract a response from that
     * URI, the code is exchanged for tokens, the activity finishes and the reply carries
     * {"ret":"ok"}; otherwise it carries {"ret":"error"}.
     */
    suspend fun handleSetAuthnSuccess(requestJson: String, replyChannel: ReplyChannel?) {
        val retObj = JSONObject()
        var retVal = "error"

         val builder = StringBuilder()
         try {
            val jsonObj = JSONObject(requestJson)
            // "launch" becomes the URI scheme. Without it, the builder holds only the encoded
            // pairs, with no scheme or path.
            if (jsonObj.has("launch")) {
                builder.append(jsonObj.getString("launch"))
                builder.append(":/oauth2redirect?")
            }
            // Pairs are appended in the order keys() yields them. "launch" is skipped because it
            // was already used as the scheme.
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val strKey = keys.next()
                if (strKey.equals("launch", ignoreCase = true)) {
                    continue
                }
                // getString turns numbers and booleans into their text, so every value can be
                // encoded.
                val strVal = jsonObj.getString(strKey)
                // URLEncoder encodes as form data: spaces become "+" and reserved characters are
                // percent-escaped, for keys and values alike.
                builder.append(URLEncoder.encode(strKey, "UTF-8"))
                builder.append("=")
                builder.append(URLEncoder.encode(strVal, "UTF-8"))
                // The separator depends on whether any key follows, even if that key is the
                // skipped "launch".
                if (keys.hasNext()) {
                    builder.append("&")
                }
            }
        } catch (e: UnsupportedEncodingException) {
            Log.w(BrowserHelper.TAG, "Json2Uri UnsupportedEncodingException:$requestJson")
        } catch (e: JSONException) {
            Log.w(BrowserHelper.TAG, "Json2Uri JSONException:$requestJson")
        }
        var data: Uri?
        try {
            data = Uri.parse(builder.toString())
        } catch (e: Throwable) {
            Log.i(BrowserHelper.TAG, "$builder could not be parsed param")
            data = null
        }
        if (data == null) {
           
            Log.w(    activity.TAG, "oauth2Success , message error$requestJson")				
			retVal = "error"
        } else {
          
            Log.i(    activity.TAG, "oauth2Success data.toString() + $data")
            // The extraction logic lives in the activity; a null result means the URI held no
            // usable authorization response.
            val response = activity.extractResponseData(data)
            if (null != response) {
                Logger.debug(activity.TAG, "oauth2Success(String message)")
                // Exchange the token
                TokenRequestManager.getInstance().exchangeToken(response)
                activity.finish()
                retVal = "ok"
            } else {
                // Transparently, pass through the error
                Logger.error(
                    "Failed to extract OAuth2 response from redirect")
                retVal = "error"
            }
           
        }
	
        // As in handleSetAuthnFailure, the outcome travels inside the payload while the status
        // element stays "success".
        retObj.put("ret", retVal)
        val success = ArrayList<Any>().apply {
            add("success")
            add(retObj)
            add(AUTHN_AUTHNSUCESS)
        }
        replyChannel?.send(org.json.JSONArray(success).toString())
    }


    /**
     * Rejects the page's pending promise of the given type: the script sees "error" as the first
     * element and rejects with a DOMException named "NotAllowedError" whose message is the error
     * text. The type must be the originating request's type, or the script's onReply logs an
     * incorrect format and nothing is rejected.
     */
    fun sendErrorReply(replyChannel: ReplyChannel, error: String, type: String) {
        Log.i(TAG, "Sending error message back to the page via replyChannel $error")
        val reply = ArrayList<Any>().apply {
            add("error")
            add(error)
            add(type)
        }
        replyChannel.send(org.json.JSONArray(reply).toString())
        // The same text is also shown to the user as a short toast, for every error reply.
        Toast.makeText(activity.applicationContext, error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Answers a parked get request with the credential JSON produced by the authenticator. The
     * script JSON-parses this string and base64url-decodes rawId, clientDataJSON and the optional
     * response fields, so the message must be a PublicKeyCredential JSON with those fields in
     * base64url.
     */
    fun auth(message: String) {
        pendingNavigation = false
        // When blocked, the parked channel is neither answered nor removed, so a later auth call
        // after the block clears can still deliver.
        if (blockRequests) return

        val reply = ArrayList<Any>().apply {
            add("success")
            add(message)
            add(GET_UNIQUE_KEY)
        }
        // Answers the parked channel, if any, and then removes it so one result resolves at most
        // one request. With no parked channel nothing is sent.
        pendingReplies[GET_UNIQUE_KEY]?.send(org.json.JSONArray(reply).toString())
        pendingReplies.remove(GET_UNIQUE_KEY)
    }

    /**
     * Once a page load starts while a navigation is pending, blocks delivery of later auth and
     * register results until a new main-frame request or a handler clears the flag.
     */
    fun onPageStarted() {
        if (pendingNavigation) blockRequests = true
    }

    /**
     * Create counterpart of auth: it sends ["success", message, "create"] to the parked channel,
     * and the script decodes message into the credential the page's navigator.credentials.create
     * resolves with.
     */
    fun register(message: String) {
        pendingNavigation = false
        if (blockRequests) return
		Log.i(TAG,"register: In")
        blockRequests = false

        val reply = ArrayList<Any>().apply {
            add("success")
            add(message)
            add(CREATE_UNIQUE_KEY)
        }
		 // Logs the full reply, credential JSON included, before sending it.
		 Log.i(TAG,"register: "+org.json.JSONArray(reply)  )
        pendingReplies[CREATE_UNIQUE_KEY]?.send(org.json.JSONArray(reply).toString())
        pendingReplies.remove(CREATE_UNIQUE_KEY)
    }

    /**
     * Rejects a parked create or get request with errStr as the DOMException message. Unlike auth
     * and register, it ignores blockRequests, so failures are delivered even during a blocked
     * navigation. Any other action only clears pendingNavigation. errMsg is not used in the reply.
     */
    fun reportFailure(action: String, errStr: String, errMsg: String) {
        pendingNavigation = false
        if (action == CREATE_UNIQUE_KEY) {
            // A missing channel means nothing is sent, but the key is still removed.
            pendingReplies[CREATE_UNIQUE_KEY]?.let { sendErrorReply(it, errStr, CREATE_UNIQUE_KEY) }
            pendingReplies.remove(CREATE_UNIQUE_KEY)
        } else if (action == GET_UNIQUE_KEY) {
            pendingReplies[GET_UNIQUE_KEY]?.let { sendErrorReply(it, errStr, GET_UNIQUE_KEY) }
            pendingReplies.remove(GET_UNIQUE_KEY)
        }
    }
}
