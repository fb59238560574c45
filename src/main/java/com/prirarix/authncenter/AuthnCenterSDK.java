/*
 * Configures and drives OAuth-style sign-in from native Android code. The constructor obtains an
 * AuthConfiguration from the context, and the setters write options straight into it, so they must
 * be called after construction. Launching, stopping, sign-out and browser listing go through an
 * AuthnManager that is fetched on first use and then kept in a field. Sign-out wipes stored tokens
 * but keeps the service configuration and the registration, then either opens a logout screen or
 * reports success at once, depending on the configured scene.
 */
package com.prirarix.authncenter;

import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.TokenRequestManager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnCenterSDK implements AuthnCenterInterface{
    public String TAG = "AuthnCenterSDK";
    public static int REQUEST_CODE = 0x1000;
    private String logPath = null;
    private boolean enableLog = true;
    /**
     * Only the one-argument getAuthenticationIntent stores into this field; the launching overload
     * hands its callback to the manager instead.
     */
    public AuthnCenterCallback authnCenterCallback = null;
    public UniJSCallback uniJSCallback = null;
    public AuthConfiguration configuration = null; // 配置文件
    /**
     * Created on first use by whichever method needs it and reused afterwards; endSession reads
     * the manager's own mConfiguration rather than the configuration field.
     */
    private AuthnManager authnManager = null;

    public AuthnCenterSDK (Context context) {
        initInterface(context);
    }

    public void setActionBarColor (final int color) {
        // 设置actionBar 颜色
        configuration.actionBarColor = color;
    }
    public void setStatusBarColor (final int color) {
        // 设置状态栏颜色
        configuration.statusBarColor = color;
    }

    /**
     * Launches authorization. The callback is given to the manager first, so a failed launch
     * reaches it through onStartFailed.
     */
    public void getAuthenticationIntent (Context context , AuthnCenterCallback authnCenterCallback) {
        if (authnManager == null) {
            // The manager is fetched once and cached, so later calls reuse it even when they pass
            // a different context.
            authnManager = AuthnManager.getInstance(context);
        }
        authnManager.authCallback = authnCenterCallback;
        if (authnManager.launchAuthorization(context) != true) {
            authnManager.onStartFailed();
        }
    }

    /**
     * Stores the callback in the public field only and starts no authorization, unlike the
     * two-argument overload.
     */
    public void getAuthenticationIntent (AuthnCenterCallback authnCenterCallback) {
        // 保存授权回调
        this.authnCenterCallback = authnCenterCallback;
    }

    public void stopAuthorization (Context context) {
        // 结束所有授权过程
        if (authnManager == null) {
            authnManager = AuthnManager.getInstance(context);
        }
        // Only the token request side is released here; the manager fetched above is cached but
        // not otherwise touched.
        TokenRequestManager.release();
    }

    public void endSession (Context context , AuthnCenterCallback authnCenterCallback) {
        //注销当前登录账户，登录状态
        if (authnManager == null) {
            authnManager = AuthnManager.getInstance(context);
        }
        if (context == null) {
            return;
        }
        // 清除登录状态，保留注册信息
        AuthStateManager stateManager = AuthStateManager.getInstance(context);
        AuthState currentState = stateManager.readState();
        // A fresh AuthState built from only the service configuration drops tokens and
        // authorization responses; re-applying the last registration response keeps the client
        // registration.
        AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        // State is written before the configuration check below, so the local sign-out happens
        // even when no logout screen or callback follows.
        stateManager.writeState(clearedState);
        // Stored on the manager for the browser path; the embedded path below calls the callback
        // directly.
        authnManager.endSessionCallback = authnCenterCallback;
        AuthConfiguration authConfiguration = authnManager.mConfiguration;
        if (authConfiguration == null) {
            return;
        }
        switch (authConfiguration.mAuthScene) {
            case BROWSER:
                // With an invalid configuration the browser case starts nothing and calls no
                // callback from here.
                if (authnManager.mConfiguration.isValid()) {
                    context.startActivity(new Intent(context, LogoutActivity.class));
                }
                break;
            case EmbeddedWebView:
                // The embedded scene starts no web logout; success is reported right away as the
                // JSON text {"ret":200}.
                if (authnCenterCallback != null) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("ret", 200);
                        authnCenterCallback.onSuccess(result.toString());
                    } catch (JSONException e) {
                        // 忽略
                    }
                }
                break;
        }
    }

    /**
     * Called from the constructor; the setters below need the configuration it stores to be
     * non-null.
     */
    @Override
    public void initInterface (Context context) {
        //初始化，生成配置文件
        configuration = AuthConfiguration.getInstance(context);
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

    @Override
    public void setClientId (String clientId) {
        configuration.clientId = clientId;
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
            // For input ["a","b"] the permissions become a two-element String array; an empty
            // array or a null parse result leaves the earlier permissions unchanged, and malformed
            // text is only logged.
            JSONArray jsonArray = JSONArray.parseArray(permissions);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                configuration.jsApiPermissions = jsonArray.toArray(new String[]{});
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            Log.e(TAG , "setJsAPIPermissions format error, need array json.");
        }
    }

    @Override
    public void enableLog (Boolean enable) {
        // Logging defaults to on; this flag and logPath are only stored here and handed back by
        // the getters.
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

    public String getBrowserSelectors (Context context) {
        if (authnManager == null) {
            authnManager = AuthnManager.getInstance(context);
        }
        // Returns null only when no manager can be obtained; otherwise it passes through the
        // manager's JSON text listing browsers.
        if (authnManager == null) {
            return null;
        }
        return authnManager.getAllBrowsersJson(context);
    }
}
