/*
 * Builds launch URIs for the auth flow from the shared AuthConfiguration and picks a browser to
 * open them in. The three build methods follow one pattern: read an endpoint from the
 * configuration, append launch, jumpfrom and platform parameters as raw text, and parse the
 * result. Each returns null when its endpoint is unset or parsing throws. findCustomTabBrowser
 * filters the installed browsers reported by BrowserSelector through three tiers and returns the
 * first match, or null when no tier matches.
 */
package app.auth.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import app.auth.AuthConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

public class BrowserHelper {
    /**
     * Public and non-final, so other code can reassign it; every log line in this class uses it.
     */
    public static String TAG = "SystemBrowserFido2Manager";
    /**
     * Each key is matched case-insensitively against Build.MANUFACTURER, or as a substring of the
     * lowercased Build.MODEL, and its value is the package then looked for among installed
     * browsers. HashMap iteration order is unspecified, so when a device matches more than one
     * key, which one wins is not fixed.
     */
    public static Map<String,String> VENDOR_BROWSERS = new HashMap<String, String>(){{
        put("huawei", "com1.huawei.browser");
        put("oppo", "com.android.browser");
        put("xiaomi", "com.android.browser");
        put("vivo", "com.vivo.browser");
    }};
    /**
     * Order sets priority: findCustomTabBrowser returns the first package in this list that is
     * installed with custom-tab support.
     */
    public static ArrayList<String> CUSTOM_TAB_BROWSERS = new ArrayList<String>() {{
        add("com.android.chrome");
        add("com.microsoft.emmx");
        add("com.sec.android.app.sbrowser");
        add("com.opera.browser");
    }};

    /**
     * Returns the end-session redirect with launch parameters appended, or null when that redirect
     * is not configured or the built string fails to parse.
     */
    @Nullable
    public static Uri buildWebUri(Context context) {
        AuthConfiguration config = AuthConfiguration.getInstance(context);
        Uri endSessionRedirect = config.endSessionRedirectUri;
        if (endSessionRedirect == null) {
            return null;
        }
        // Parameters are appended as raw text. The base URI is therefore expected to have no query
        // of its own, and config.launchScheme goes in unencoded. inner_method is 2 here, 1 for the app
        // URI, and absent for the launch URI.
        String url = endSessionRedirect.toString()+"?launch="+ config.launchScheme;
        // The application context's package name identifies the calling app, e.g. a package
        // app.demo gives jumpfrom=app.demo.
        url += "&jumpfrom=" + context.getApplicationContext().getPackageName();
        url += "&platform=android&inner_method=2";
        try {
            return Uri.parse(url);
        } catch (Throwable ex) {
            Log.i(TAG, url + " could not be parsed param");
        }
        return null;
    }

    /**
     * Same construction as buildWebUri, but on config.redirectUri: a redirect R becomes
     * R?launch=<scheme>&jumpfrom=<package>&platform=android&inner_method=1.
     */
    @Nullable
    public static Uri buildAppUri(Context context) {
        AuthConfiguration config = AuthConfiguration.getInstance(context);
        Uri uri = config.redirectUri;
        if (uri == null) {
            return null;
        }
        String url = uri.toString()+"?launch="+ config.launchScheme;
        url += "&jumpfrom=" + context.getApplicationContext().getPackageName();
        url += "&platform=android&inner_method=1";
        try {
            return Uri.parse(url);
        } catch (Throwable ex) {
            Log.i(TAG, url + " could not be parsed param");
        }
        return null;
    }

    /**
     * Built on the authorization endpoint, with no inner_method parameter.
     */
    @Nullable
    public static Uri buildLaunchUri(Context context) {
        AuthConfiguration config = AuthConfiguration.getInstance(context);
        Uri auth = config.authorizationEndpoint;
        if (auth == null) {
            return null;
        }
        String url = auth.toString()+"?launch="+ config.launchScheme;
        url += "&jumpfrom=" + context.getApplicationContext().getPackageName();
        url += "&platform=android";
        try {
            return Uri.parse(url);
        } catch (Throwable ex) {
            Log.i(TAG, url + " could not be parsed param");
        }
        return null;
    }

    /**
     * Picks a browser: first the configured package, then the device vendor's browser,
     * then a known custom-tab capable browser.
     */
    @Nullable
    public static BrowserDescriptor findCustomTabBrowser(Context context) {
        AuthConfiguration config = AuthConfiguration.getInstance(context);
        String setting = config.defaultBrowser;
        boolean strict = config.strictMode;

        List<BrowserDescriptor> descriptors = BrowserSelector.getAllBrowsers(context);
        for (BrowserDescriptor descriptor : descriptors) {
            Log.i(TAG, "SystemBrowserFido2Manager "
                    + ", packagename=" + descriptor.packageName + "  isUseTabs=" + descriptor.useCustomTab);
        }
        if (setting != null) {
            for (BrowserDescriptor descriptor : descriptors) {
                // The configured package matches only when its useCustomTab equals strictMode.
                // With strict false, only a non-custom-tab entry for that package qualifies.
                if (setting.equalsIgnoreCase(descriptor.packageName)
                        && descriptor.useCustomTab == strict) {
                    return descriptor;
                }
            }
        }
        // Second tier: the first vendor key whose name matches the device's manufacturer or model
        // selects a single browser package.
        String vendor = null;
        for (Map.Entry<String, String> oems : VENDOR_BROWSERS.entrySet()) {
            String brand = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (oems.getKey().equalsIgnoreCase(brand)
                    || (model != null && model.toLowerCase().contains(oems.getKey()))) {
                vendor = oems.getValue();
                break;
            }
        }
        // Here the vendor browser must support custom tabs whatever strictMode says.
        if (vendor != null) {
            for (BrowserDescriptor descriptor : descriptors) {
                if (vendor.equalsIgnoreCase(descriptor.packageName) && descriptor.useCustomTab) {
                    return descriptor;
                }
            }
        }
        // Third tier: the outer loop runs over the list, so priority follows list order, not the
        // order in which browsers are installed.
        for (String packageName: CUSTOM_TAB_BROWSERS) {
            for (BrowserDescriptor descriptor : descriptors) {
                if (packageName.equalsIgnoreCase(descriptor.packageName) && descriptor.useCustomTab) {
                    return descriptor;
                }
            }
        }
        // Reached when no tier matches, including when no browsers are installed at all.
        return null;
    }
}
