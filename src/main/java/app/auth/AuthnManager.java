/*
 * Coordinates one sign-in. launchAuthorization records the configuration hash, opens the screen
 * chosen by the configuration's scene and prepares a fresh TokenRequestManager for the later code
 * exchange. Results come back through notifySuccess and notifyFailure, which pass them to an
 * AuthnCenterCallback as a JSON string and to a UniJSCallback as a JSON object, and which release
 * the TokenRequestManager. Logout results go through notifyEndSessionResult instead. The manager
 * is a weakly referenced single instance that shares the AuthConfiguration singleton, and
 * getAllBrowsersJson lists installed browsers.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnCenterCallback;
import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;
import com.prirarix.authncenter.AuthnUI.LoginActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthnManager {
    /**
     * Weak, so callbacks stored on a collected instance are lost; a rebuilt instance starts with
     * all four callback fields null.
     */
    public static WeakReference<AuthnManager> instanceRef = new WeakReference<AuthnManager>(null);
    public AuthConfiguration mConfiguration;

    /**
     * Receives token results as JSON strings. Nothing here clears it after a result is delivered,
     * so later flows report to the same callback.
     */
    public AuthnCenterCallback authCallback = null;
    public AuthnCenterCallback endSessionCallback = null;

    /**
     * The two UniJSCallback fields receive the same results as the AuthnCenterCallback fields, but
     * as JSON objects rather than strings.
     */
    public UniJSCallback uniAppEndSessionCallback = null;
    public UniJSCallback uniAppTokenCallback = null;
    public AuthnManager(Context context) {

        // Keeps a strong reference to the shared configuration, so that instance stays reachable
        // for as long as this manager is.
        mConfiguration = AuthConfiguration.getInstance(context);
    }

    public static AuthnManager getInstance(Context context) {
        AuthnManager ref = instanceRef.get();
        if ((ref == null)) {
            ref = new AuthnManager(context);
            instanceRef = new WeakReference<AuthnManager>(ref);
        }

        return ref;
    }

    public void onStartFailed() {
        String msg = "start authorization failed";
        // notifyFailure also releases the token request manager, so a failed start leaves no
        // prepared exchange behind.
        notifyFailure(AuthnCenterInterface.AUTH_ERROR_STARTAUTN_FAILED, msg);
    }

    public boolean launchAuthorization(Context context) {
        boolean ret = true;
        if (mConfiguration != null) {
            // The configuration this sign-in starts with; LoginActivity accepts it as "lastHash".
            mConfiguration.configHash = String.valueOf(mConfiguration.toString().hashCode());
            // Cases are chosen by ordinal, so reordering the AuthorizationScene constants changes
            // which activity opens. Each case still requires isValid; otherwise the method returns
            // false without starting anything.
            switch (mConfiguration.mAuthScene.ordinal()) {
                case 0: {
                    if (mConfiguration.isValid()) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
                break;
                case 1: {
                    if (mConfiguration.isValid()) {
                        Intent intent = new Intent(context, AuthnWebViewActivity.class);
                        context.startActivity(intent);
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
                break;
                default:
                    ret = false;
                    break;
            }
        } else {
            ret = false;
        }
        // This block runs even when the launch returned false, as long as configuration and
        // context exist. release disposes the previous service and executor and clears the static
        // instance, so getInstance below builds a new manager instead of reusing one left from an
        // earlier flow.
        if ((null != mConfiguration) && (null != context)) {
            TokenRequestManager.release();
            // Set up a fresh token request manager for this authorization
            TokenRequestManager manager = TokenRequestManager.getInstance();
            Log.d("TokenRequestManager", "init(Context context)");
            manager.context = context;
            manager.authStateManager = AuthStateManager.getInstance(context);
            manager.executor = Executors.newSingleThreadExecutor();
            // This resolves to the same object as mConfiguration, because that strong field keeps
            // the weak reference from being cleared.
            AuthConfiguration configuration = AuthConfiguration.getInstance(context);
            // Because the connection builder comes from the configuration,
            // httpsRequired decides how token requests connect.
            manager.authorizationService = new AuthorizationService(
                    context,
                    new AppAuthConfiguration.Builder()
                            .setConnectionBuilder(configuration.getConnectionBuilder())
                            .build());
        }
        return ret;
    }

    /**
     * Code 0 is reported as code 200 with no message; any other code is passed through with
     * errMessage. Only endSessionCallback and uniAppEndSessionCallback are used here, never the
     * authorization callbacks.
     */
    public void notifyEndSessionResult(int code, String errMessage) {
        if (code == 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", Integer.valueOf(200));
            if (endSessionCallback != null) {
                endSessionCallback.onSuccess(jsonObject.toString());
            }
            if (uniAppEndSessionCallback != null) {
                uniAppEndSessionCallback.invoke(jsonObject);
            }

        } else {
            if (endSessionCallback != null) {
                endSessionCallback.onFailure(code, errMessage);
            }
            if (uniAppEndSessionCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", Integer.valueOf(code));
                jsonObject.put("errMessage", errMessage);
                uniAppEndSessionCallback.invoke(jsonObject);

            }
        }
    }
    public void notifyFailure(int code, String errMessage) {
        // Releases first, so the TokenRequestManager that reported this failure is already
        // disposed and detached from the static field when the callbacks run.
        TokenRequestManager.release();

        if (authCallback != null) {
            authCallback.onFailure(code, errMessage);
        }
        if (uniAppTokenCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", Integer.valueOf(code));
            jsonObject.put("errMessage", errMessage);
            uniAppTokenCallback.invoke(jsonObject);

        }
    }

    /**
     * The success payload carries code 0, unlike the 200 used by notifyEndSessionResult. The token
     * request manager is released only after both callbacks have returned.
     */
    public void notifySuccess(String accessToken, String idtoken, Long expirationTime) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", Integer.valueOf(0));
        jsonObject.put("access_token", accessToken);
        jsonObject.put("access_token", accessToken);
        jsonObject.put("id_token", idtoken);
        // The seconds left until AuthState's absolute access-token expiration time in
        // milliseconds; left out when the token response gave no lifetime.
        if (expirationTime != null) {
            // For example, an expiry 3,600,500 ms ahead gives 3600, because the division drops the
            // fraction; an expiry that has already passed gives a negative value.
            jsonObject.put("expires_in", Long.valueOf((expirationTime - System.currentTimeMillis()) / 1000));
        }

        Log.d("AuthnManager", " AuthorizationSuccess");

        if (authCallback != null) {
            authCallback.onSuccess(jsonObject.toString());
        }
        if (uniAppTokenCallback != null) {
            Log.d("AuthnManager", " AuthorizationSuccess unippcallback ="+uniAppTokenCallback);
            uniAppTokenCallback.invoke(jsonObject);
        }

        TokenRequestManager.release();

    }

    public String getAllBrowsersJson(Context context) {
        JSONArray jsonarray = new JSONArray();
        // Each browser returned by AppAuth's BrowserSelector becomes an object with packagename,
        // isCustomTab and version. An entry whose put throws JSONException is skipped silently,
        // and with no browsers the result is "[]".
        List<BrowserDescriptor> browserDescriptors = BrowserSelector.getAllBrowsers(context);
        for(BrowserDescriptor descriptor : browserDescriptors) {
            try {
                org.json.JSONObject jsonObject = new org.json.JSONObject();
                jsonObject.put("packagename",descriptor.packageName);
                jsonObject.put("isCustomTab",descriptor.useCustomTab);
                jsonObject.put("version",descriptor.version);
                jsonarray.put(jsonObject);
            }catch (JSONException e) {

            }

        }
        return jsonarray.toString();
    }
}
