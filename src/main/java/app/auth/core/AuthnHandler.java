package app.auth.core;

import android.content.Intent;

import app.fido.callback.PasskeyWebListener;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

/**
 * Base for handlers that can take over URLs from the authentication web view. canHandleUrl is a
 * pre-check; handleUrl reports whether the URL was actually consumed.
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
     * 判断URL是否可以处理
     * @param url url
     * @return 是否可能被处理
     */
    public abstract boolean canHandleUrl(String url);

    /**
     * 真正处理URL
     * @param url url
     * @return 是否处理
     */
    public abstract boolean handleUrl(String url);



}
