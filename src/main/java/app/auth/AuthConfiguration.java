/*
 * Holds the OAuth/OpenID client settings for sign-in as one shared, weakly referenced instance.
 * Callers fill its public fields directly or through string setters that parse Uris. isValid and
 * isLogoutAvailable check which combinations of fields are set before a flow starts, and
 * getConnectionBuilder uses httpsRequired to choose how AppAuth connects. toString folds the main
 * fields into one string whose hash AuthnManager stores in configHash, and hasConfigChanged
 * compares that hash with the "lastHash" entry of the private "config" preferences. addOrigin
 * reduces a URL to its scheme, host and port and adds it to a list only once.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.prirarix.authncenter.AuthnCenterInterface;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class AuthConfiguration {
    /**
     * Weak, so the instance can be garbage collected once no caller holds it; getInstance then
     * builds a new one with every field back at its default, so anything set earlier must be set
     * again.
     */
    public static WeakReference<AuthConfiguration> instanceRef = new WeakReference<>(null);

    /**
     * Set by AuthnManager.launchAuthorization to the decimal hashCode of toString(); it stays null
     * until a flow has been launched.
     */
    public String configHash;
    /**
     * Private preferences file named "config"; only the "lastHash" entry is read here.
     */
    public final SharedPreferences mPreferences;

    public String clientId = null;

    public Uri redirectUri = null;

    public Uri endSessionRedirectUri = null;

    public String scope = null;

    public Uri authorizationEndpoint = null;

    public Uri tokenEndpoint = null;

    public Uri userInfoEndpoint = null;

    public Uri registrationEndpoint = null;

    public Uri endSessionEndpoint = null;

    public Uri discoveryUri = null;

    public String defaultBrowser = null;

    public boolean strictMode = true;

    /**
     * Decides the result of getConnectionBuilder: true gives AppAuth's
     * DefaultConnectionBuilder.INSTANCE.
     */
    public boolean httpsRequired = true;

    public String launchScheme = null;

    public String[] jsApiPermissions = null;

    public Integer actionBarColor = null;

    public Integer statusBarColor = null;

    /**
     * AuthnManager.launchAuthorization reads this by ordinal: ordinal 0 opens LoginActivity,
     * ordinal 1 opens AuthnWebViewActivity, and any other ordinal makes the launch return false.
     */
    public AuthnCenterInterface.AuthorizationScene mAuthScene  = AuthnCenterInterface.AuthorizationScene.BROWSER;

    public AuthConfiguration(Context context) {
        mPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Returns the live instance while the weak reference still holds it; otherwise it creates one
     * from context and stores a new weak reference to it.
     */
    public static AuthConfiguration getInstance(Context context) {
        AuthConfiguration ref = instanceRef.get();
        if ((ref == null)) {
            ref = new AuthConfiguration(context);
            instanceRef = new WeakReference<>(ref);
        }

        return ref;
    }

    /**
     * if there was a configuration changed since last read.
     */
    public boolean hasConfigChanged() {
        // A change is reported when both values are missing or when configHash is missing.
        // Otherwise any difference counts, so "123" against "456" reports a change and two equal
        // strings report none.
        String lastHash = mPreferences.getString("lastHash", null);
        if (lastHash == null && configHash == null) {
            return true;
        }
        return configHash == null || !configHash.equals(lastHash);
    }

    public void setRedirectUri(String redirectUri) {
        // If parsing throws anything, the input is logged and redirectUri keeps its earlier value.
        // Each Uri setter below follows the same pattern for its own field.
        try {
            this.redirectUri = Uri.parse(redirectUri);
        } catch (Throwable throwable) {
            Log.i("Configuration", redirectUri + " could not be parsed param");
        }
    }

    public void setEndSessionRedirectUri(String endSessionRedirectUri) {
        try {
            this.endSessionRedirectUri = Uri.parse(endSessionRedirectUri);
        } catch (Throwable throwable) {
            Log.i("Configuration", endSessionRedirectUri + " could not be parsed param");
        }
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {
        try {
            this.authorizationEndpoint = Uri.parse(authorizationEndpoint);
        } catch (Throwable throwable) {
            Log.i("Configuration", authorizationEndpoint + " could not be parsed param");
        }
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        try {
            this.tokenEndpoint = Uri.parse(tokenEndpoint);
        } catch (Throwable throwable) {
            Log.i("Configuration", tokenEndpoint + " could not be parsed param");
        }
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        try {
            this.userInfoEndpoint = Uri.parse(userInfoEndpoint);
        } catch (Throwable throwable) {
            Log.i("Configuration", userInfoEndpoint + " could not be parsed param");
        }
    }

    public void setRegistrationEndpoint(String registrationEndpoint) {
        try {
            this.registrationEndpoint = Uri.parse(registrationEndpoint);
        } catch (Throwable throwable) {
            Log.i("Configuration", registrationEndpoint + " could not be parsed param");
        }
    }

    public void setEndSessionEndpoint(String endSessionEndpoint) {
        try {
            this.endSessionEndpoint = Uri.parse(endSessionEndpoint);
        } catch (Throwable throwable) {
            Log.i("Configuration", endSessionEndpoint + " could not be parsed param");
        }
    }

    public void setDiscoveryUri(String discoveryUri) {
        try {
            this.discoveryUri = Uri.parse(discoveryUri);
        } catch (Throwable throwable) {
            Log.i("Configuration", discoveryUri + " could not be parsed param");
        }
    }

    public boolean isValid() {
        // The four base fields must be set. In addition, either discoveryUri alone is
        // enough, or authorization, token and registration endpoints must all be set. For example,
        // the base fields plus only tokenEndpoint is not valid.
        return null != clientId && null != redirectUri && null != scope
                && null != endSessionRedirectUri
                && (
                discoveryUri != null
                        || (null != authorizationEndpoint
                        && null != tokenEndpoint
                        && null != registrationEndpoint) );
    }

    public ConnectionBuilder getConnectionBuilder() {
        if (httpsRequired) {
            return DefaultConnectionBuilder.INSTANCE;
        } else {
            // AuthnManager passes the builder returned here to the AuthorizationService it creates
            // for token requests; when httpsRequired is false, the builder comes from
            // ConnectionBuilderHolder.
            return ConnectionBuilderHolder.connectionBuilder;
        }
    }


    /**
     * Check if logout endpoint is available
     * @return true if available, false otherwise
     */
    public boolean isLogoutAvailable() {
        // Logout counts as available only with an end-session redirect Uri plus either a
        // discovery Uri or an end-session endpoint.
        return endSessionRedirectUri==null?false:((this.discoveryUri!=null) || (this.endSessionEndpoint!=null));
    }

    public void addOrigin(String uri, ArrayList<String> origins) {
        try
        {
            URL url= new URL(uri);
            String proto = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            String origin = "";
            if (!proto.isEmpty()) {
                origin += proto+"://";
            }
            if(!host.isEmpty()) {
                origin+=host;
            }
            if((port!= -1)) {
                origin += ":"+port;
            }
            if(!origin.isEmpty()) {
                for (String existing : origins) {
                    if (existing.equalsIgnoreCase(origin)) {
                        return; // found
                    }
                }
                origins.add(origin); // add
            }
        }
        catch (Exception ex)
        {
            // For a malformed URL, the MalformedURLException from new URL is only printed, and
            // origins is left unchanged.
            ex.printStackTrace();
        }
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();

        // Nine fields are joined with no separator, and null becomes empty, so different splits of
        // the same characters give the same string. Bar colours, launchScheme, defaultBrowser,
        // strictMode, jsApiPermissions and userInfoEndpoint are not included.
        sb.append(clientId == null ? "" : clientId);
        sb.append(redirectUri == null ? "" : redirectUri.toString());
        sb.append(endSessionRedirectUri == null ? "" : endSessionRedirectUri.toString());
        sb.append(scope == null ? "" : scope);
        sb.append(authorizationEndpoint == null ? "" : authorizationEndpoint.toString());
        sb.append(tokenEndpoint == null ? "" : tokenEndpoint.toString());
        sb.append(registrationEndpoint == null ? "" : registrationEndpoint.toString());
        sb.append(endSessionEndpoint == null ? "" : endSessionEndpoint.toString());
        sb.append(discoveryUri == null ? "" : discoveryUri.toString());

        return sb.toString();

    }

}
