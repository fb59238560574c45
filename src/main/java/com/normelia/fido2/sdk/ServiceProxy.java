/*
 * Tracks one binding to the client service and hands results between threads. The connection
 * callbacks arrive on the main thread and update connected, uafService and bound, which are
 * volatile so the waiting thread sees the changes. connectLock is released on connect, and
 * operationLock by ServiceResultCallback after it stores result, or by a disconnect.
 */
package com.normelia.fido2.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.Semaphore;

public class ServiceProxy implements ServiceConnection {

    public final Context appContext;
    public final Intent bindIntent;
    public volatile FidoOperationService uafService;
    public volatile boolean connected;
    /**
     * True from bindService until unbindService, so release unbinds also before the service
     * connects.
     */
    public volatile boolean bound;
    /**
     * Not volatile: it is written before operationLock.release(), and a Semaphore release
     * happens-before a successful acquire, so the waiting thread reads the stored value.
     */
    public Intent result;
    public Semaphore operationLock = null;
    public Semaphore connectLock = null;


    public static Semaphore getOperationLock(ServiceProxy proxy) {
        return proxy.operationLock;
    }

    public static Intent setResult(ServiceProxy proxy, Intent result) {
        proxy.result = result;
        return result;
    }

    public ServiceProxy(Context context, Intent bindIntent) {
        // bindService and unbindService both go through appContext, since Android requires the
        // same context for both calls.
        this.appContext = context.getApplicationContext();
        this.bindIntent = bindIntent;
    }

    /**
     * The bound check makes a second release do nothing beyond clearing connected.
     */
    public void release() {
        Fido2Utils.logInfo("ServiceProxy", "release()");
        this.connected = false;
        if (bound) {
            Fido2Utils.logInfo("ServiceProxy", "release unbindService");
            appContext.unbindService(this);
            bound = false;
            uafService = null;
        }
    }

    @Override
    final public void onBindingDied(ComponentName name) {
        Fido2Utils.logError("ServiceProxy", "onBindingDied()");
        // bound stays true, so a later release still unbinds.
        connected = false;
    }


    @Override
    final public void onNullBinding(ComponentName name) {
        Fido2Utils.logError("ServiceProxy", "onNullBinding()");
        connected = false;
        // Cleared before unbinding so that a later release does not unbind a second time.
        bound = false;
        appContext.unbindService(this);
        uafService = null;
    }

    @Override
    final public void onServiceConnected(ComponentName name, IBinder service) {
        Fido2Utils.logInfo("ServiceProxy", "onServiceConnected() " + name.toString());
        connected = true;

        uafService = FidoOperationService.Stub.asInterface(service);
        connectLock.release();
    }

    @Override
    final public void onServiceDisconnected(ComponentName name) {
        Fido2Utils.logError("ServiceProxy", "onServiceDisconnected()");
        connected = false;

        // Releases only when a thread is waiting, so no permit is left over for a later acquire.
        if (operationLock != null && operationLock.hasQueuedThreads()) {
            operationLock.release();
        }
    }

}
