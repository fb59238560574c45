/*
 * Base for sending one FIDO2 request to an external client app through Android intents. The
 * constructor calls the subclass's initCommunicationIntent, which resolves a target component into
 * baseIntent. buildIntent copies that intent for each request and adds the request id, message and
 * operation name as extras. The subclass's sendRequest then delivers it and waits up to
 * timeoutSeconds.
 */
package com.normelia.fido2.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;

import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.osec.communication.Operation;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class Fido2Communication {

    public Intent baseIntent;
    public WeakReference<Context> contextRef;
    public long timeoutSeconds = 60L;

    public Fido2Communication(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
        // This runs before any subclass field is initialised, so initCommunicationIntent may use
        // only contextRef and base state.
        baseIntent = initCommunicationIntent();
    }

    public void setTimeoutSeconds(long timeoutSeconds) {
        Fido2Utils.logInfo("Fido2Communication",
                "setTimeoutSeconds timeoutSeconds=" + timeoutSeconds
        );
        this.timeoutSeconds = timeoutSeconds;
    }

    public Intent buildIntent(int requestId, String message, Operation operation) {
        // Cloning keeps one request's extras off the shared baseIntent.
        Intent intent = (Intent) baseIntent.clone();
        intent.putExtra("requestid", requestId);
        intent.putExtra("message", message);
        intent.putExtra("operation", operation.name);
        return intent;

    }

    public abstract Intent initCommunicationIntent();

    public abstract ClientResult sendRequest(int requestId, String message, Operation operation)
            throws Fido2Exception;


    // Picks the last system application among the candidates
    public ComponentName extractComponent(List<ComponentInfo> components) {
        ComponentName clientName = null;
        if (components != null && !components.isEmpty()) {
            Fido2Utils.logInfo("Fido2Communication", "extractComponent debug false");
            for (ComponentInfo component : components) {
                // Null or empty input returns null, as does a list with no FLAG_SYSTEM component;
                // a non-system candidate is never returned.
                if ((component.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    clientName = new ComponentName(component.packageName, component.name);
                } else {
                    new ComponentName(component.packageName, component.name);
                }
            }
        }
        return clientName;
    }
}
