/*
 * Sends a request to a client service over a bound AIDL interface, after initCommunicationIntent
 * has resolved the service into baseIntent. Each sendRequest builds a new ServiceProxy from
 * baseIntent, binds it and waits up to five seconds for the connection. It then passes the request
 * intent and a ServiceResultCallback to sendIntent. It blocks until the callback or a disconnect
 * releases operationLock or timeoutSeconds pass, and it unbinds the proxy before wrapping the
 * result in ClientResult.
 */
package com.normelia.fido2.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.osec.communication.Operation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ServiceCommunication extends Fido2Communication {

    public ServiceCommunication(WeakReference<Context> contextRef) {
        super(contextRef);

    }

    @Override
    public Intent initCommunicationIntent() {

        Intent intent = new Intent();
        intent.setAction("org.fidoalliance.aidl.FIDO_OPERATION");
        intent.setType("application/fido.fido2_client+json");

        // queryIntentServices lists the services for this action and type; with none, or none from
        // a system app, baseIntent stays null.
        List<ResolveInfo> resolveInfoList = contextRef.get().getPackageManager()
                .queryIntentServices(intent,
                        0);
        Fido2Utils.logInfo("Fido2CommunicationService", "initCommunicationIntent size=" + (resolveInfoList != null ? resolveInfoList.size() : 0));
        if (resolveInfoList == null || resolveInfoList.size() == 0) return null;

        List<ComponentInfo> componentList = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            componentList.add(resolveInfo.serviceInfo);
        }

        ComponentName componentName = extractComponent(componentList);
        if (componentName == null) {
            Fido2Utils.logInfo("Fido2CommunicationService", "ComponentName Null");
            return null;
        }

        intent.setComponent(componentName);
        Fido2Utils.logInfo("Fido2CommunicationService", componentName.toString());

        return intent;
    }

    @Override
    public ClientResult sendRequest(int requestId, String message, Operation operation) throws Fido2Exception {


        Fido2Utils.logInfo("Fido2CommunicationService", "sendRequest requestId=" + requestId + ",operation=" + operation);
        Fido2Utils.logInfo("Fido2CommunicationService", "message=" + message);
        Fido2Utils.checkContext(contextRef);
        Intent intent = buildIntent(requestId, message, operation);
        // The proxy binds with baseIntent, which carries only the resolved component; the request
        // payload travels in intent through sendIntent.
        ServiceProxy proxy = new ServiceProxy(contextRef.get(), baseIntent);
        Fido2Utils.logInfo("ServiceProxy", "process()");

        // SDK_ERROR is the status for a bind failure, a remote error and an interruption alike.
        Fido2SdkStatus errorStatus = Fido2SdkStatus.SDK_ERROR;

        // Check whether the proxy already holds a live binder
        boolean connected = true;
        Fido2Utils.logInfo("ServiceProxy", "checkServiceConnected()");
        // A proxy built just above has no binder yet, so this first test holds and the bind below
        // runs.
        if (proxy.uafService == null) {
            Fido2Utils.logError("ServiceProxy", "mUAFOperation is Null");
            connected = false;
        } else if (!proxy.connected) {
            Fido2Utils.logError("ServiceProxy", "isConnecting false");
            connected = false;
        } else if (!proxy.uafService.asBinder().pingBinder()) {
            Fido2Utils.logError("ServiceProxy", "pingBinder false");
            connected = false;
        } else if (!proxy.uafService.asBinder().isBinderAlive()) {
            Fido2Utils.logError("ServiceProxy", "isBinderAlive false");
            connected = false;
        }

        if (!connected) {

            Fido2Utils.logInfo("ServiceProxy", "bindService()");
            // connectLock must exist before bindService, because onServiceConnected releases it
            // and may run before that call returns.
            proxy.connected = false;
            proxy.connectLock = new Semaphore(0);
            try {

                // Marked before the call, as the connection callbacks may run before it returns.
                proxy.bound = true;
                // BIND_AUTO_CREATE starts the service if it is not already running.
                boolean result = proxy.appContext.bindService(
                        proxy.bindIntent,
                        proxy,
                        Context.BIND_AUTO_CREATE
                );
                Fido2Utils.logInfo("ServiceProxy", "bindService result=" + result);
                if (result) {
                    try {
                        // Waits at most five seconds for onServiceConnected. The outcome is only
                        // logged, and success is judged by proxy.connected below.
                        boolean isLocked = proxy.connectLock.tryAcquire(1, 5, TimeUnit.SECONDS);
                        Fido2Utils.logInfo("ServiceProxy", "bindService end, isLocked=" + isLocked);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        Fido2Utils.logError("ServiceProxy", "bindService InterruptedException:" + ie);
                        // Restores the interrupt flag; the code then falls through to the
                        // connected check below.
                        Thread.currentThread().interrupt();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Fido2Utils.logError("ServiceProxy", "bindService Exception:" + e);
                // A bind that threw registered no connection, so release must not unbind it.
                proxy.bound = false;
            }

            // Covers a false bindService result, a connect wait that ran out, an exception and a
            // null binding. Each of these leaves connected false, so the proxy is unbound before
            // the error is thrown.
            if (!proxy.connected) {
                proxy.release();
                throw new Fido2Exception(errorStatus.getCode(),
                        errorStatus.getMessage("bindService failed")
                );
            }
        }

        Fido2Utils.logInfo("ServiceProxy", "process start");
        // Cleared so that the value read below comes only from this request's callback.
        proxy.result = null;
        ServiceResultCallback serviceCallback = new ServiceResultCallback(proxy);

        try {
            // Created before sendIntent, since the callback may release it on a binder thread
            // before sendIntent returns.
            proxy.operationLock = new Semaphore(0);
            proxy.uafService.sendIntent(
                    intent,
                    serviceCallback
            );
            // onServiceDisconnected also releases a waiting thread, and in that case proxy.result
            // is still null.
            boolean isLocked = proxy.operationLock.tryAcquire(this.timeoutSeconds, TimeUnit.SECONDS);
            Fido2Utils.logInfo("ServiceProxy", "process mServiceOperationLock isLocked=" + isLocked);
            if (!isLocked) {
                throw new Fido2Exception(Fido2SdkStatus.TIMEOUT.getCode(),
                        Fido2SdkStatus.TIMEOUT.getMessage()
                );
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            Fido2Utils.logError("ServiceProxy", e.toString());
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage(e.toString()));
        } catch (InterruptedException e) {
            e.printStackTrace();
            Fido2Utils.logError("ServiceProxy", "process InterruptedException:" + e);
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage(e.toString()));
        } finally {
            // Unbinds in every outcome of the request, including a timeout.
            proxy.release();
        }

        Fido2Utils.logInfo("ServiceProxy", "process end");
        // Built after release; proxy.result keeps its value after unbinding.
        ClientResult result = new ClientResult(proxy.result);
        Fido2Utils.logInfo(
                "Fido2CommunicationService", result.toString()
        );
        return result;

    }
}
