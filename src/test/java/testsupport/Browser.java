package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import net.openid.appauth.AuthorizationManagementActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The system browser for AppAuth under Robolectric: install(pkg, customTab) registers one; awaitRequest(activity) waits for the
 * AppAuth request it starts for result; complete(intent) / cancel(intent) play the browser on it and return the result to hand back.
 */
public final class Browser {

    public static final String CUSTOM_TABS_ACTION = "android.support.customtabs.action.CustomTabsService";

    private Browser() {
    }

    /**
     * Registers a package answering VIEW http/https (BROWSABLE), version "1.0"; with customTab it also declares the
     * custom-tabs service, which cannot be bound, so AppAuth falls back to a plain custom-tab intent at once.
     */
    public static void install(String packageName, boolean customTab) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        packageManager.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".BrowserActivity");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(activity, filter);
        if (customTab) {
            ComponentName service = new ComponentName(packageName, packageName + ".CustomTabsService");
            packageManager.addServiceIfNotPresent(service);
            packageManager.addIntentFilterForService(service, new IntentFilter(CUSTOM_TABS_ACTION));
            shadowOf(app).declareActionUnbindable(CUSTOM_TABS_ACTION);
        }
    }

    /** The next AppAuth request started for result (Robolectric records starts app-wide; other starts are skipped), within 10 s. */
    public static ShadowActivity.IntentForResult awaitRequest(Activity starter) throws Exception {
        return await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(starter).getNextStartedActivityForResult();
            boolean appAuth = next != null && AuthorizationManagementActivity.class.getName()
                    .equals(next.intent.getComponent().getClassName());
            return appAuth ? next : null;
        });
    }

    /**
     * Opens the request in the browser, follows its URL once (no redirects followed) and delivers the redirect
     * Location back to AppAuth; fails when the server answers without a redirect.
     */
    public static Instrumentation.ActivityResult complete(Intent authorizationIntent) throws Exception {
        ActivityController<AuthorizationManagementActivity> controller = open(authorizationIntent);
        Uri url = shadowOf(controller.get()).getNextStartedActivity().getData();
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null) {
            throw new AssertionError("HTTP " + status + " without a redirect for " + url);
        }
        controller.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(
                controller.get(), Uri.parse(location))).resume();
        return result(controller);
    }

    /** The user closes the browser without finishing. */
    public static Instrumentation.ActivityResult cancel(Intent authorizationIntent) {
        ActivityController<AuthorizationManagementActivity> controller = open(authorizationIntent);
        controller.pause().resume();
        return result(controller);
    }

    /** Idles the main looper until check returns non-null, for at most 10 s (executor and network work). */
    public static <T> T await(Callable<T> check) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    private static ActivityController<AuthorizationManagementActivity> open(Intent authorizationIntent) {
        return Robolectric.buildActivity(AuthorizationManagementActivity.class, authorizationIntent).setup();
    }

    private static Instrumentation.ActivityResult result(ActivityController<AuthorizationManagementActivity> controller) {
        if (!controller.get().isFinishing()) {
            throw new AssertionError("AppAuth did not finish");
        }
        return new Instrumentation.ActivityResult(
                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
    }
}
