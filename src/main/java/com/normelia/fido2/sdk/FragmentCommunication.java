/*
 * Sends a request to a client activity through a headless InteractionFragment attached to the
 * caller's activity. initCommunicationIntent resolves the activity. sendRequest adds the fragment
 * with the request intent and a zero-permit semaphore, blocks on that semaphore, then reads the
 * fragment's exception or resultIntent and removes the fragment. sendRequest sets activityRef and
 * removeFragment reads it, so removeFragment depends on a prior sendRequest.
 */
package com.normelia.fido2.sdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;

import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.common.InteractionFragment;
import com.normelia.fido2sdk.osec.communication.Operation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FragmentCommunication extends Fido2Communication {

    public WeakReference<Activity> activityRef;


    public FragmentCommunication(WeakReference<Context> contextRef) {
        super(contextRef);
    }

    @Override
    public Intent initCommunicationIntent() {

        Intent intent = new Intent();
        intent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.fido2_client+json");

        // This runs from the base constructor, so contextRef must already hold a live context.
        List<ResolveInfo> uafIntentList = contextRef.get()
                .getPackageManager()
                .queryIntentActivities(
                        intent,
                        0
                );

        Fido2Utils.logInfo("Fido2CommunicationIntent", "initCommunicationIntent size=" + (uafIntentList != null ? uafIntentList.size() : 0));

        // With no handling activity, or none from a system app, baseIntent stays null.
        if (uafIntentList == null || uafIntentList.size() == 0) return null;

        List<ComponentInfo> components = new ArrayList<>();

        for (ResolveInfo ri : uafIntentList) {
            components.add(ri.activityInfo);
        }

        ComponentName componentName = extractComponent(components);
        if (componentName == null) {
            Fido2Utils.logInfo("Fido2CommunicationIntent", "ComponentName Null");
            return null;
        }
        Fido2Utils.logInfo("Fido2CommunicationIntent", componentName.toString());

        intent.setComponent(componentName);
        return intent;
    }

    @Override
    public ClientResult sendRequest(int requestId, String message, Operation operation) throws Fido2Exception {

        Fido2Utils.logInfo("Fido2CommunicationIntent", "sendRequest requestId=" + requestId + ",operation=" + operation);
        Fido2Utils.logInfo("Fido2CommunicationIntent", "message=" + message);
        // A cleared weak reference yields null, which also fails this test and raises the same
        // error.
        if (!(contextRef.get() instanceof Activity)) {
            throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(),
                    "context must instanceof activity"
            );
        }
        Activity activity = (Activity) contextRef.get();

        activityRef = new WeakReference<>(activity);
        Fido2Utils.checkActivity(activityRef);

        Semaphore semaphore = new Semaphore(0);
        Intent intent = buildIntent(requestId, message, operation);
        InteractionFragment<Intent> fragment = new InteractionFragment<>(intent, semaphore);

        // The tag lets removeFragment find this fragment again; it is the request id as text, so
        // request 7 gives "7".
        String tag = String.valueOf(requestId);
        Fido2Utils.logInfo("Fido2CommunicationIntent", "addFragment tag=" + tag);

        try {
            FragmentManager fragmentManager = activityRef.get().getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // commit only schedules the add on the main thread, so if this method ran on that
            // thread, the fragment could not start before the wait below timed out.
            ft.add(fragment, tag);
            ft.commit();

        } catch (IllegalStateException e) {
            throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getCode(),
                    Fido2SdkStatus.ERROR_REQUEST_PARAMETER.getMessage(e.toString())
            );
        }

        try {
            Fido2Utils.logDebug("Fido2CommunicationIntent", "requestNow tryAcquire");
            // A permit can come only from the fragment, the one other holder of this semaphore; if
            // none arrives within timeoutSeconds, the result is TIMEOUT.
            boolean isAcquire = semaphore.tryAcquire(this.timeoutSeconds, TimeUnit.SECONDS);
            Fido2Utils.logDebug("Fido2CommunicationIntent", "requestNow tryAcquire end,isAcquire=" + isAcquire);

            if (!isAcquire) {
                throw new Fido2Exception(Fido2SdkStatus.TIMEOUT.getCode(),
                        Fido2SdkStatus.TIMEOUT.getMessage()
                );
            }
            // A failure recorded by the fragment takes precedence over its resultIntent.
            if (fragment.exception != null) {
                throw fragment.exception;
            }

            ClientResult result = new ClientResult(fragment.resultIntent);
            Fido2Utils.logInfo("Fido2CommunicationIntent", result.toString());

            return result;

        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new Fido2Exception(Fido2SdkStatus.SDK_ERROR.getCode(),
                    Fido2SdkStatus.SDK_ERROR.getMessage(e.toString())
            );
        } finally {
            // This runs after success, timeout and any error in the wait, so the fragment does not
            // stay on the activity.
            removeFragment(fragment, tag);

        }
    }

    /**
     * Removes the fragment only if it is the one registered under tag, so a different fragment
     * holding that tag stays. Any failure here is caught and only marks the fragment RESULTED, so
     * a cleanup failure does not reach sendRequest's caller.
     */
    public final void removeFragment(InteractionFragment<Intent> fragment, String tag) {
        Fido2Utils.logInfo("Fido2CommunicationIntent", "removeFragment tag=" + tag);
        try {
            Fido2Utils.checkActivity(activityRef);
            FragmentManager fragmentManager = activityRef.get().getFragmentManager();
            if (fragment != null && fragment == fragmentManager.findFragmentByTag(tag)) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fragment != null) {
                Fido2Utils.logDebug("InteractionFragment", "setStatusResulted");
                fragment.status = InteractionFragment.Status.RESULTED;
            }
        }
    }

}
