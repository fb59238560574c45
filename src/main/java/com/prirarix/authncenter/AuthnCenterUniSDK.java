/*
 * Exposes the same sign-in setup to uni-app JavaScript as a module whose methods run on the UI
 * thread. initContext must run first to obtain the AuthConfiguration, and it does so only when the
 * host context is an Activity. getAuthenticationIntent and endSession copy recognised keys from
 * their options object into that configuration before acting. Launch, stop, sign-out and browser
 * listing need an Activity context and a lazily cached AuthnManager, and they answer through
 * UniJSCallback objects that are either placed on the manager or invoked directly.
 */
package com.prirarix.authncenter;

import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.TokenRequestManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import net.openid.appauth.AuthState;

public class AuthnCenterUniSDK extends UniModule implements AuthnCenterInterface{
    public String TAG = "AuthnCenterSDK";
    /**
     * Results arriving with this request code are kept from the parent module in onActivityResult.
     */
    public static int REQUEST_CODE = 0x1900;
    private String logPath = null;
    private boolean enableLog = true;
    /**
     * Null until initContext runs with an Activity context; most setters write through it
     * directly.
     */
    private AuthConfiguration configuration = null; // 配置文件
    public UniJSCallback uniJSCallback = null;
    private AuthnManager authnManager = null;


    /**
     * Each color key is optional and is read as an int; the status bar key is spelled stutasColor.
     */
    @UniJSMethod(uiThread = true)
    public void setTheme (JSONObject options , UniJSCallback uniJSCallback) {
        // 设置APP主题色，包括设置actionBar 颜色，状态栏颜色
        if (options.containsKey("actionBarColor")) {
            // 设置actionBar 颜色
            configuration.actionBarColor = options.getIntValue("actionBarColor");
        }
        if (options.containsKey("stutasColor")) {
            // 设置状态栏颜色
            configuration.statusBarColor = options.getIntValue("stutasColor");
        }
    }

    /**
     * Any context that is not an Activity leaves the configuration unset, so later setters have
     * nothing to write to.
     */
    @UniJSMethod(uiThread = true)
    public void initContext () {
        // 初始化配置
        if (mUniSDKInstance != null && (mUniSDKInstance.getContext() instanceof Activity)) {
            initInterface(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod(uiThread = true)
    public void getAuthenticationIntent (JSONObject options , UniJSCallback uniAppTokenCallback) {
        // 读取参数并开启授权
        if (options != null) {
            // Options are applied in this order before the Activity check below, so they change
            // the configuration even when no launch follows; keys absent from the map leave
            // earlier values in place.
            if (options.containsKey("clientId")) {
                setClientId(options.getString("clientId"));
            }
            // Option keys differ from the setter names: redirectUrl feeds setRedirectUri, and
            // launchSheme feeds setLaunchScheme.
            if (options.containsKey("redirectUrl")) {
                setRedirectUri (options.getString("redirectUrl"));
            }
            if (options.containsKey("endSessionRedirectUrl")) {
                setEndSessionRedirectUri(options.getString("endSessionRedirectUrl"));
            }
            if (options.containsKey("authorizationScope")) {
                setAuthorizationScope(options.getString("authorizationScope"));
            }
            if (options.containsKey("authorizationEndpointUrl")) {
                setAuthorizationEndpointUri(options.getString("authorizationEndpointUrl"));
            }
            if (options.containsKey("authorizationTokenEndpointUrl")) {
                setAuthorizationTokenEndpointUri(options.getString("authorizationTokenEndpointUrl"));
            }
            if (options.containsKey("userInfoEndpointUri")) {
                setUserInfoEndpointUri(options.getString("userInfoEndpointUri"));
            }
            if (options.containsKey("endSessionEndpoint")) {
                setEndSessionEndpoint(options.getString("endSessionEndpoint"));
            }
            if (options.containsKey("discoveryUri")) {
                String discoveryUri = options.getString("discoveryUri");
                // An empty discoveryUri is ignored instead of overwriting one set earlier.
                if (!discoveryUri.isEmpty()) {
                    setDiscoveryUri(discoveryUri);
                }
            }
            if (options.containsKey("launchSheme")) {
                setLaunchScheme(options.getString("launchSheme"));
            }
            if (options.containsKey("defaultbrowser")) {
                // For {"packagename":"x","useCustomTab":false} the browser becomes x with strict
                // mode off; when useCustomTab is absent, strict mode defaults to true, and an
                // empty package name changes nothing.
                JSONObject jsonObject = options.getJSONObject("defaultbrowser");
                String pkg = jsonObject.getString("packagename");
                if (!pkg.isEmpty()) {
                    boolean useCustomTab = true;
                    if (jsonObject.containsKey("useCustomTab")) {
                        useCustomTab = jsonObject.getBoolean("useCustomTab");
                    }
                    setDefaultBrowser(pkg , useCustomTab);
                }
            }
            if (options.containsKey("https")) {
                setHttpsRequired(options.getBoolean("https"));
            }
            if (options.containsKey("authorizationScene")) {
                // Only 0 selects the browser; 1, or any other number such as 5, selects the
                // embedded web view.
                int value = options.getIntValue("authorizationScene");
                setAuthorizationScene(value == 0? AuthorizationScene.BROWSER : AuthorizationScene.EmbeddedWebView);
            }
        }
        // Launching needs an Activity; otherwise the call returns without invoking the callback.
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            // 非activity上下文则不支持
            return;
        }
        if (authnManager == null) {
            // The manager is fetched once and cached in the field for all later module calls.
            authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
        }
        if (authnManager == null) {
            return;
        }
        // The callback is given to the manager first, so a failed launch reaches it through
        // onStartFailed.
        authnManager.uniAppTokenCallback = uniAppTokenCallback;
        if (authnManager.launchAuthorization(mUniSDKInstance.getContext()) != true) {
            authnManager.onStartFailed();
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopAuthorization (JSONObject options , UniJSCallback uniJSCallback) {
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            // 非activity上下文则不支持
            return;
        }
        if (authnManager == null) {
            authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
        }
        // Stopping only releases the token request side, and nothing is reported back.
        TokenRequestManager.release();
    }

    @UniJSMethod(uiThread = true)
    public void endSession (JSONObject options , UniJSCallback uniAppEndSessionCallback) {
        // 注销当前登录账户，登录状态
        if (options != null) {
            // Sign-out accepts a smaller option set than sign-in, covering endpoints, launch
            // scheme, browser, https and scene, with the same parsing rules.
            if (options.containsKey("endSessionRedirectUrl")) {
                setEndSessionRedirectUri(options.getString("endSessionRedirectUrl"));
            }
            if (options.containsKey("endSessionEndpoint")) {
                setEndSessionEndpoint(options.getString("endSessionEndpoint"));
            }
            if (options.containsKey("launchSheme")) {
                setLaunchScheme(options.getString("launchSheme"));
            }
            if (options.containsKey("defaultbrowser")) {
                JSONObject jsonObject = options.getJSONObject("defaultbrowser");
                String pkg = jsonObject.getString("packagename");
                if (!pkg.isEmpty()) {
                    boolean useCustomTab = true;
                    if (jsonObject.containsKey("useCustomTab")) {
                        useCustomTab = jsonObject.getBoolean("useCustomTab");
                    }
                    setDefaultBrowser(pkg , useCustomTab);
                }
            }
            if (options.containsKey("https")) {
                setHttpsRequired(options.getBoolean("https"));
            }
            if (options.containsKey("authorizationScene")) {
                int value = options.getIntValue("authorizationScene");
                setAuthorizationScene(value == 0? AuthorizationScene.BROWSER : AuthorizationScene.EmbeddedWebView);
            }
        }
        // The Activity check comes after the options are applied, so they take effect even when
        // sign-out is refused.
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            // 非activity上下文则不支持
            return;
        }
        if (authnManager == null) {
            authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
        }
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            return;
        }
        // 清除登录状态，保留注册信息
        AuthStateManager stateManager = AuthStateManager.getInstance(context);
        AuthState currentState = stateManager.readState();
        // Rebuilding AuthState from only the service configuration drops tokens, and re-applying
        // the last registration response keeps the client registration.
        AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        // Stored state is cleared before the configuration check, so the local sign-out happens
        // even when nothing else follows.
        stateManager.writeState(clearedState);
        // Placed on the manager for the browser path; the embedded path below invokes it directly.
        authnManager.uniAppEndSessionCallback = uniAppEndSessionCallback;
        AuthConfiguration authConfiguration = authnManager.mConfiguration;
        if (authConfiguration == null) {
            return;
        }
        // The scene is read from the manager's configuration, not from this module's configuration
        // field.
        switch (authConfiguration.mAuthScene) {
            case BROWSER:
                // With an invalid configuration the browser case starts nothing and invokes no
                // callback.
                if (authnManager.mConfiguration.isValid()) {
                    context.startActivity(new Intent(context, LogoutActivity.class));
                }
                break;
            case EmbeddedWebView:
                if (uniAppEndSessionCallback != null) {
                    // The embedded scene gets an immediate reply of {"ret":200,"msg":"end session
                    // ok"} with no web logout.
                    JSONObject result = new JSONObject();
                    result.put("ret", 200);
                    result.put("msg", "end session ok");
                    uniAppEndSessionCallback.invoke(result);
                }
                break;
        }
    }

    @UniJSMethod(uiThread = true)
    public void getBrowserSelectors (JSONObject options , UniJSCallback uniJSCallback) {
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            // 非activity上下文则不支持
            return;
        }
        if (authnManager == null) {
            authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
        }
        if (authnManager == null) {
            return;
        }
        // The manager returns JSON text, which is parsed into a fastjson array so the JavaScript
        // side receives an array rather than a string; without a callback, no browsers are
        // queried.
        if (uniJSCallback != null) {
            String json = authnManager.getAllBrowsersJson(mUniSDKInstance.getContext());
            Log.i(TAG , "getBrowserSelectors = " + json);
            JSONArray jsonArray = JSONArray.parseArray(json);
            Log.i(TAG , "getBrowserSelectors = alijson" + jsonArray.toString());
            uniJSCallback.invoke(jsonArray);
        }
    }

    /**
     * A null context is skipped, leaving any earlier configuration in place.
     */
    @Override
    public void initInterface (Context context) {
        // 初始化，生成配置文件
        if (context != null) {
            configuration = AuthConfiguration.getInstance(context);
        }
    }

    @Override
    public void onActivityResult (int requestCode , int resultCode , Intent data) {
        // Results with this module's request code are consumed here; all others go to the parent
        // module.
        if (requestCode != REQUEST_CODE) {
            super.onActivityResult(requestCode , resultCode , data);
        }
    }

    @Override
    public void setAuthorizationEndpointUri (String authorizationEndpointUri) {
        configuration.setAuthorizationEndpoint(authorizationEndpointUri);
    }

    @Override
    public void setAuthorizationTokenEndpointUri (String authorizationTokenEndpointUri) {
        configuration.setTokenEndpoint(authorizationTokenEndpointUri);
    }

    @Override
    public void setUserInfoEndpointUri (String userInfoEndpointUri) {
        configuration.setUserInfoEndpoint(userInfoEndpointUri);
    }

    @Override
    public void setRegistrationEndpointUri (String registrationEndpointUri) {
        configuration.setRegistrationEndpoint(registrationEndpointUri);
    }

    @Override
    public void setEndSessionEndpoint (String endSessionEndpoint) {
        configuration.setEndSessionEndpoint(endSessionEndpoint);
    }

    @Override
    public void setEndSessionRedirectUri (String endSessionRedirectUri) {
        configuration.setEndSessionRedirectUri(endSessionRedirectUri);
    }

    @Override
    public void setDiscoveryUri (String discoveryUri) {
        configuration.setDiscoveryUri(discoveryUri);
    }

    /**
     * Does nothing before the configuration exists; the other setters write to it unconditionally.
     */
    @Override
    public void setClientId (String clientId) {
        if (configuration != null) {
            configuration.clientId = clientId;
        }
    }

    @Override
    public void setDefaultBrowser (String pkgName , boolean strick) {
        configuration.defaultBrowser = pkgName;
        configuration.strictMode = strick;
    }

    @Override
    public void setLaunchScheme (String scheme) {
        configuration.launchScheme = scheme;
    }

    @Override
    public void setRedirectUri (String redirectUri) {
        configuration.setRedirectUri(redirectUri);
    }

    @Override
    public void setHttpsRequired (boolean requireHttps) {
        configuration.httpsRequired = requireHttps;
    }

    @Override
    public void setAuthorizationScope (String authorizationScope) {
        configuration.scope = authorizationScope;
    }

    @Override
    public void setAuthorizationScene (AuthorizationScene authorizationScene) {
        configuration.mAuthScene = authorizationScene;
    }

    @Override
    public void setJsAPIPermissions (String permissions) {
        // js注入权限
        try {
            // For ["a","b"] the permissions become a two-element String array; an empty array or a
            // null result keeps the earlier permissions, and malformed text is only logged.
            JSONArray jsonArray = JSONArray.parseArray(permissions);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                configuration.jsApiPermissions = jsonArray.toArray(new String[]{});
            }
        } catch (JSONException e) {
            Log.e(TAG , "setJsAPIPermissions format error, need array json.");
        }
    }

    @Override
    public void enableLog (Boolean enable) {
        // Logging defaults to on; the flag and path are only stored here and handed back by the
        // getters.
        enableLog = enable;
    }

    @Override
    public void setLogPath (String path) {
        logPath = path;
    }

    @Override
    public Boolean getLogStutas () {
        return enableLog;
    }

    @Override
    public String getLogPath () {
        return logPath;
    }

}
