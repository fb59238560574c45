/*
 * Registers a FIDO client package in Robolectric's package manager, with a service bound for FIDO
 * operations and an activity answering the FIDO intent, and then lets a test play the client's
 * side of a call. install must run before the code under test resolves or binds the client. The
 * helpers poll while idling the main looper, because binding and callbacks are queued there.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.fidoalliance.stub.FidoClientActivity;
import org.fidoalliance.stub.FidoClientService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/** Installs the FIDO client stand-in in Robolectric's package manager and plays the device's part. */
public final class FidoClientInstaller {
    public static final String PACKAGE = "org.fidoalliance.stub";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, FidoClientService.class.getName());
    public static final ComponentName ACTIVITY = new ComponentName(PACKAGE, FidoClientActivity.class.getName());

    private FidoClientInstaller() {
    }

    /**
     * system sets FLAG_SYSTEM on the application info, so a test can present the client either as
     * a system app or as an ordinary one.
     */
    public static void install(Application app, boolean system) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);

        pm.addServiceIfNotPresent(SERVICE);
        // A single service instance is created here, and its binder is registered for both data
        // types, so every matching bind reaches the same object.
        FidoClientService service = Robolectric.setupService(FidoClientService.class);
        for (String type : new String[]{"application/fido.fido2_client+json", FidoClientService.ACCOUNT_TYPE}) {
            IntentFilter filter = new IntentFilter("org.fidoalliance.aidl.FIDO_OPERATION");
            filter.addDataType(type);
            pm.addIntentFilterForService(SERVICE, filter);
            // The bind intent carries the same action, type and explicit component that the filter
            // declares, and the shadow hands back the service's binder for it.
            Intent bind = new Intent("org.fidoalliance.aidl.FIDO_OPERATION").setType(type).setComponent(SERVICE);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, service.onBind(bind));
        }

        pm.addActivityIfNotPresent(ACTIVITY);
        IntentFilter filter = new IntentFilter("org.fidoalliance.intent.FIDO_OPERATION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/fido.fido2_client+json");
        pm.addIntentFilterForActivity(ACTIVITY, filter);
    }

    /** Idles the main looper (binding and callbacks are posted there) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only while the condition is false, so a condition already true
        // on entry returns at once without idling.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the activity the SDK starts for a result and returns its request. */
    public static ShadowActivity.IntentForResult startedActivity(Activity caller) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The assignment inside the check keeps the request, because
        // getNextStartedActivityForResult removes the recorded start it returns.
        idleUntil(() -> (started[0] = shadowOf(caller).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** Runs the client activity for the started request and hands its result back to the caller. */
    public static void answerWithClientActivity(Activity caller) throws InterruptedException {
        Intent request = startedActivity(caller).intent;
        // Only create runs; the result the activity set is read from its shadow and delivered to
        // the caller's onActivityResult together with the original request.
        Activity client = Robolectric.buildActivity(FidoClientActivity.class, request).create().get();
        shadowOf(caller).receiveResult(request, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
    }
}
