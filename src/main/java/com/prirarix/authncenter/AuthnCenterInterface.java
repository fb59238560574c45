/*
 * Declares the setup surface implemented by both SDK classes: setters that feed endpoint, client,
 * browser, scope and scene settings into a configuration, plus a log switch with its path and a
 * set of failure codes. initInterface must run before the setters, because the implementations
 * here write through the configuration it obtains.
 */
package com.prirarix.authncenter;

import android.content.Context;

public interface AuthnCenterInterface {
    void initInterface (Context context); //初始化环境，生成Configuration配置信息
    void setAuthorizationEndpointUri (String authorizationEndpointUri); //设置授权Url信息，用于获取code码
    void setAuthorizationTokenEndpointUri (String authorizationTokenEndpointUri); //设置授权token码获取地址
    void setUserInfoEndpointUri (String userInfoEndpointUri); //用户信息获取Url
    void setRegistrationEndpointUri (String registrationEndpointUri);
    void setEndSessionEndpoint (String endSessionEndpoint); // 设置注销地址
    void setEndSessionRedirectUri (String endSessionRedirectUri); // 设置注销地址重定向地址
    void setDiscoveryUri (String discoveryUri); // 设置discovery地址
    void setClientId (String clientId);
    /**
     * pkgName names the browser package; the uni-app module passes its useCustomTab option, which
     * defaults to true, as strick.
     */
    void setDefaultBrowser (String pkgName , boolean strick); // 设置默认浏览器
    void setLaunchScheme (String scheme);
    void setRedirectUri (String redirectUri); //重定向地址
    void setHttpsRequired (boolean requireHttps); //设置是否使用https
    void setAuthorizationScope (String authorizationScope); //设置授权范围
    void setAuthorizationScene (AuthorizationScene authorizationScene); //SDK授权模式，浏览器打开和内部H5打开
    void setJsAPIPermissions (String permissions); // 设置JS API权限，需为JSON数组

    /**
     * The int value mirrors the uni-app option: 0 selects BROWSER, and the module maps every other
     * number to EmbeddedWebView.
     */
    public enum AuthorizationScene {
        BROWSER(0),
        EmbeddedWebView(1);
        private AuthorizationScene (int value) {
            this.value = value;
        }
        private int value;
        public int getValue() {
            return value;
        }
    }


    void enableLog (Boolean enable); //SDK日志开关，开发调试时可开启，上线时关闭。
    void setLogPath (String path); //SDK日志记录路径
    Boolean getLogStutas ();
    String getLogPath ();

    /**
     * Interface fields are implicitly static and final, so these are constants; they are ints,
     * while onFailure takes a long errorCode.
     */
    public static int AUTH_ERROR_EXCHANGETOKEN_FAILED = -5; // 获取token失败
    public static int AUTH_ERROR_STARTAUTN_FAILED = 100; // 开启授权失败
    public static int AUTH_ERROR_REFRESH = -104; // 刷新失败
    public static int AUTH_ERROR_USERCANCEL_TOKEN = -4; // 取消授权
    public static int AUTH_ERROR_USERCANCEL = -2; // 用户取消授权
    public static int AUTH_ERROR_REQUEST_TOKEN_ERROR = -112; // 请求token失败
    public static int AUTH_ERROR_INNER_FLOW_FAILED = -100; // 内部流程发生异常
    public static int AUTH_ERROR_INNER_REAUTH = -101; // 内部错误
    public static int AUTH_ERROR_INNER_UNSUPPORT = -102; // 内部错误
}
