/*
 * Finds the account service that handles FIDO operations and runs one request against it
 * synchronously. initCommunicationIntent builds the bind intent: it queries services that match
 * the action and MIME type, then pins the component chosen by extractComponent. sendRequest makes
 * a fresh AccountServiceProxy, binds it and blocks up to five seconds for the connection. It then
 * sends the request intent with a result callback and blocks up to timeoutSeconds for the reply.
 * Failures after binding starts release the binding and throw Fido2Exception with an SDK status
 * code; on success the stored reply is wrapped in ClientResult.
 */
package com.normelia.fido2.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.osec.communication.Operation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Fido2AccountService extends Fido2Communication {

    public Fido2AccountService(WeakReference<Context> contextRef) {
        super(contextRef);
    }

    @Override
    public Intent initCommunicationIntent() {
        Intent intent = new Intent();
        String action = "org.fidoalliance.aidl.FIDO_OPERATION";
        intent.setAction(action);
        // check intent-filter mimeType
        String mimeType = "application/fido.fido2_account+json";
        intent.setType(mimeType);

        PackageManager packageManager = contextRef.get().getPackageManager();
        // With flags 0 this returns each service whose filter matches both the action and the
        // type. A null or empty list yields a null intent for the caller.
        List<ResolveInfo> allowedComponents = packageManager.queryIntentServices(intent, 0);
        Fido2Utils.logInfo("Fido2AccountService", "initCommunicationIntent size=" + (allowedComponents != null ?
                allowedComponents.size() : 0));
        if (allowedComponents == null || allowedComponents.size() == 0) {
            return null;
        }

        // Only each match's ServiceInfo is kept, collected as ComponentInfo for extractComponent.
        List<ComponentInfo> components = new ArrayList<>();
        for (ResolveInfo resolveInfo : allowedComponents) {
            components.add(resolveInfo.serviceInfo);
        }

        ComponentName component = extractComponent(components);

        if (component == null) {
            Fido2Utils.logInfo("Fido2AccountService", "ComponentName Null");
            return null;
        }

        // Setting the component makes the intent explicit, which bindService requires.
        intent.setComponent(component);
        Fido2Utils.logInfo("Fido2AccountService", component.toString());

        return intent;
    }

    @Override
    public ClientResult sendRequest(int requestCode, @NonNull String message,
                                    @NonNull Operation operation) throws Fido2Exception {
        Fido2Utils.logInfo("Fido2AccountService", "sendRequest" + " requestId=" + requestCode + ",operation=" + operation);
        Fido2Utils.logInfo("Fido2AccountService", "message=" + message);

        Fido2Utils.checkContext(contextRef);

        Intent aidlIntent = buildIntent(requestCode, message, operation);
        // baseIntent becomes the bind intent; aidlIntent is the request payload, sent only once
        // the service is connected.
        AccountServiceProxy proxy = new AccountServiceProxy(contextRef.get(), baseIntent);

        Fido2Utils.logInfo("AccountServiceProxy", "process()");
        // This is the status for every failure below except a reply timeout, which switches it to
        // TIMEOUT.
        Fido2SdkStatus status = Fido2SdkStatus.SDK_ERROR;

        // reuse a live connection, otherwise bind the service and wait for it
        Fido2Utils.logInfo("AccountServiceProxy", "checkServiceConnected()");
        boolean connected = false;
        // Binding is skipped only when every check passes: the service is set, the connected flag
        // is true, and the binder both answers a ping and is still alive.
        if (proxy.uafService == null) {
            Fido2Utils.logError("AccountServiceProxy", "mUAFOperation is Null");
        } else if (!proxy.connected) {
            Fido2Utils.logError("AccountServiceProxy", "isConnecting false");
        } else if (!proxy.uafService.asBinder().pingBinder()) {
            Fido2Utils.logError("AccountServiceProxy", "pingBinder false");
        } else if (!proxy.uafService.asBinder().isBinderAlive()) {
            Fido2Utils.logError("AccountServiceProxy", "isBinderAlive false");
        } else {
            connected = true;
        }

        if (!connected) {
            Fido2Utils.logInfo("AccountServiceProxy", "bindService()");
            proxy.connected = false;
            // The latch has zero permits, so the wait below blocks until onServiceConnected
            // releases one.
            proxy.connectedLatch = new Semaphore(0);
            boolean bound;
            try {
                // Marked before the call, as the connection callbacks may run before it returns.
                proxy.bound = true;
                bound = proxy.context.bindService(proxy.bindIntent, proxy, Context.BIND_AUTO_CREATE);
                Fido2Utils.logInfo("AccountServiceProxy", "bindService result=" + bound);
            } catch (Exception e) {
                e.printStackTrace();
                Fido2Utils.logError("AccountServiceProxy", "bindService Exception:" + e);
                bound = false;
                // A bind that threw registered no connection, so release must not unbind it.
                proxy.bound = false;
            }
            if (bound) {
                try {
                    // The acquire result is only logged. proxy.connected alone decides success, so
                    // a timeout shows here as false and then fails at the check below.
                    Fido2Utils.logInfo("AccountServiceProxy",
                            "bindService end, isLocked=" + proxy.connectedLatch.tryAcquire(1, 5L, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Fido2Utils.logError("AccountServiceProxy", "bindService InterruptedException:" + e);
                    // Restores the interrupt flag. The connected check below then reports the
                    // failure.
                    Thread.currentThread().interrupt();
                }
            }
            // This catches a refused bind, a thrown bind, a connection timeout and an interrupt
            // alike. release unbinds only if bound is still set.
            if (!proxy.connected) {
                proxy.release();
                throw new Fido2Exception(status.getCode(), status.getMessage("bindService failed"));
            }
        }

        Fido2Utils.logInfo("AccountServiceProxy", "process start");
        proxy.result = null;
        AccountServiceResultCallback callback = new AccountServiceResultCallback(proxy);
        try {
            // The lock is created before sendIntent because the callback may release it before
            // sendIntent returns. Zero permits make the wait block.
            proxy.operationLock = new Semaphore(0);
            proxy.uafService.sendIntent(aidlIntent, callback);
            // Released by AccountServiceResultCallback or by onServiceDisconnected. After a
            // disconnect the wait ends with result possibly still null.
            boolean locked = proxy.operationLock.tryAcquire(timeoutSeconds, TimeUnit.SECONDS);
            Fido2Utils.logInfo("AccountServiceProxy", "process mServiceOperationLock isLocked=" + locked);
            // false means neither the callback nor a disconnect released the lock within
            // timeoutSeconds.
            if (!locked) {
                status = Fido2SdkStatus.TIMEOUT;
                throw new Fido2Exception(status.getCode(), status.getMessage());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Fido2Utils.logError("AccountServiceProxy", e.toString());
            throw new Fido2Exception(status.getCode(), status.getMessage(e.toString()));
        } catch (InterruptedException e) {
            e.printStackTrace();
            Fido2Utils.logError("AccountServiceProxy", "process InterruptedException:" + e);
            throw new Fido2Exception(status.getCode(), status.getMessage(e.toString()));
        } finally {
            // This runs on success and on every exit path of the try, so the binding does not
            // outlive the call.
            proxy.release();
        }

        Fido2Utils.logInfo("AccountServiceProxy", "process end");
        // release clears the service, connected and bound but leaves result untouched, so the
        // reply read here survives it.
        ClientResult clientResult = new ClientResult(proxy.result);
        Fido2Utils.logInfo("Fido2AccountService", clientResult.toString());
        return clientResult;
    }
}
