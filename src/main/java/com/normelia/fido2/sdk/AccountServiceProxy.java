/*
 * Holds one bound connection to the account service and the state that the sending thread and the
 * connection callbacks share. The sender binds with this object as the ServiceConnection and waits
 * on connectedLatch. onServiceConnected stores the service interface and then releases that latch.
 * The sender next waits on operationLock until a reply is stored in result. The fields are
 * volatile because the callbacks and the waiting sender touch them from different threads.
 */
package com.normelia.fido2.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.Semaphore;

public class AccountServiceProxy implements ServiceConnection {

    public final Context context;
    public final Intent  bindIntent;

    public volatile FidoAccountService uafService;
    public volatile boolean connected;
    /**
     * True from bindService until unbindService, so release unbinds also before the service
     * connects.
     */
    public volatile boolean bound;
    public Semaphore connectedLatch = null;

    public Semaphore operationLock = null;
    public Intent result;

    public AccountServiceProxy(Context context, Intent bindIntent) {
        this.context = context.getApplicationContext();
        this.bindIntent=bindIntent;
    }

    public static Intent setResult(AccountServiceProxy proxy, Intent intent) {
        proxy.result=intent;
        return intent;
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        Fido2Utils.logError("AccountServiceProxy","onBindingDied()");
        connected=false;
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        Fido2Utils.logError("AccountServiceProxy","onNullBinding()");
        // The bind produced no service, so the binding is dropped here. Clearing bound first keeps
        // a later release from unbinding it a second time.
        connected=false;
        bound=false;
        context.unbindService(this);
        uafService=null;
    }

    @Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
        Fido2Utils.logInfo("AccountServiceProxy", "onServiceConnected() " + className.toString());
        connected=true;
        uafService = FidoAccountService.Stub.asInterface(service);
        // The caller must create this latch before bindService, or this line fails. The release
        // wakes the sender, which waits up to five seconds.
        connectedLatch.release();
	}

    @Override
	public final void onServiceDisconnected(ComponentName className) {
        Fido2Utils.logError("AccountServiceProxy","onServiceDisconnected()");
        connected=false;
        // The lock is released only while a thread waits, so a disconnect ends an in-flight wait
        // early instead of leaving a spare permit behind.
        if (operationLock!=null && operationLock.hasQueuedThreads()) {
            operationLock.release();
        }
	}

    public static Semaphore getOperationLock(AccountServiceProxy proxy) {
        return proxy.operationLock;
    }

    public void release() {
        Fido2Utils.logInfo("AccountServiceProxy","release()");
        connected=false;
        // Unbinds while bound, whether or not the service has connected. onNullBinding unbinds on
        // its own.
        if (bound) {
            Fido2Utils.logInfo("AccountServiceProxy","release unbindService");
            context.unbindService(this);
            bound=false;
            uafService=null;
        }
    }
}
