package app.auth.core;

import android.content.Intent;

import app.fido.callback.PasskeyWebListener;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

/**
 * Base for the FIDO2 handlers that serve the WebAuthn requests of the authentication web view.
 * startRegistration and startAuthentication report whether the request was started.
 */
public abstract class  AuthnHandler {

    public PasskeyWebListener helper = null;
    public AuthnWebViewActivity activity = null;

    /**
     * 调用Activity的OnActivityResult时，传递给这里
     * @param requestCode 请求码
     * @param resultCode 结果
     * @param data 内容
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 页面关联
     * @param activity 活动
     */
    public abstract void attachActivity(AuthnWebViewActivity activity);

    /**
     * 判断是否可用
     * @return 可用状态
     */
    public abstract boolean isAvailable();

    /**
     * 开始注册
     * @param requestJson 页面的创建凭据参数
     * @return 是否开始
     */
    public abstract boolean startRegistration(String requestJson);

    /**
     * 开始认证
     * @param requestJson 页面的获取凭据参数
     * @return 是否开始
     */
    public abstract boolean startAuthentication(String requestJson);



}
