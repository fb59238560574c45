package com.prirarix.authncenter.AuthnUI;

import app.auth.AuthConfiguration;
import app.auth.AuthnManager;
import app.auth.core.AuthnHandler;
import app.auth.core.BrowserHelper;
import app.auth.core.Fido2Handler;
import app.auth.core.OppoFido2Handler;
import app.authn.webview.AuthnWebViewClient;
import app.fido.callback.PasskeyWebListener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.prirarix.authncenter.AuthnCenterInterface;

import java.util.ArrayList;
import java.util.HashSet;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

/**
 * EmbeddedWebView scene: the sign-in page runs in a WebView. AuthnWebViewClient catches the
 * redirect, PasskeyWebListener carries the page's bridge messages and the FIDO2 handler serves
 * the page's WebAuthn calls.
 */
public class AuthnWebViewActivity extends AppCompatActivity {
    public String TAG = "AuthnWebViewActivity";
    public AuthnHandler authnHandler = null;
    public WebView webView;
    public AuthnWebViewClient webViewClient;
    public PasskeyWebListener passkeyWebListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthConfiguration config = AuthConfiguration.getInstance(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        passkeyWebListener = new PasskeyWebListener(this);
        webViewClient = new AuthnWebViewClient();
        webViewClient.listener = passkeyWebListener;
        webViewClient.activity = this;
        webViewClient.config = config;
        webViewClient.webView = webView;
        webView.setWebViewClient(webViewClient);

        Uri launchUri = BrowserHelper.buildLaunchUri(this);
        // The bridge answers the sign-in page and the origins granted by setJsAPIPermissions.
        ArrayList<String> origins = new ArrayList<>();
        if (launchUri != null) {
            config.addOrigin(launchUri.toString(), origins);
        }
        if (config.jsApiPermissions != null) {
            for (String permission : config.jsApiPermissions) {
                config.addOrigin(permission, origins);
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, PasskeyWebListener.INTERFACE_NAME,
                    new HashSet<>(origins), passkeyWebListener);
        }

        // HMS devices use the HMS FIDO2 client, others the FIDO2 SDK.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            authnHandler = new Fido2Handler();
        } else {
            authnHandler = new OppoFido2Handler();
        }
        authnHandler.attachActivity(this);
        authnHandler.helper = passkeyWebListener;

        if (launchUri != null) {
            webView.loadUrl(launchUri.toString());
        }
        Log.d(TAG, "onCreate() " + launchUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (authnHandler != null) {
            authnHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reports code -2 to AuthnManager and closes, as LoginActivity does on back.
     */
    @Override
    public void onBackPressed() {
        AuthnManager.getInstance(this).notifyFailure(AuthnCenterInterface.AUTH_ERROR_USERCANCEL, "用户取消认证");
        finish();
    }

    /**
     * The answer to AuthnWebViewClient's CALL_PHONE request (code 1): once granted, the kept tel:
     * link opens in the dialer as in the client's granted branch. A refusal opens nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && webViewClient != null && webViewClient.pendingUrl != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(webViewClient.pendingUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "系统没有电话应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns the page's redirect into the Intent TokenRequestManager.exchangeToken reads: the
     * AuthorizationException extras for an error redirect, else the AuthorizationResponse of a
     * request for the configured client and endpoints (the page ran the authorization itself, so
     * there is no code verifier or nonce). Null when no response can be built.
     */
    public Intent extractResponseData(Uri uri) {
        if (uri.getQueryParameterNames().contains(AuthorizationException.PARAM_ERROR)) {
            return AuthorizationException.fromOAuthRedirect(uri).toIntent();
        }
        AuthConfiguration config = AuthConfiguration.getInstance(this);
        try {
            AuthorizationServiceConfiguration serviceConfiguration =
                    new AuthorizationServiceConfiguration(config.authorizationEndpoint,
                            config.tokenEndpoint, config.registrationEndpoint, config.endSessionEndpoint);
            AuthorizationRequest request = new AuthorizationRequest.Builder(serviceConfiguration,
                    config.clientId, ResponseTypeValues.CODE, config.redirectUri)
                    .setScope(config.scope)
                    .setState(null)
                    .setNonce(null)
                    .setCodeVerifier(null)
                    .build();
            AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                    .fromUri(uri)
                    .build();
            return response.toIntent();
        } catch (RuntimeException e) {
            Log.w(TAG, "no authorization response in " + uri, e);
            return null;
        }
    }
}
