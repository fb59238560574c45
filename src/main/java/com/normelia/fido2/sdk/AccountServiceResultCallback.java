/*
 * Binder callback that stores the service's reply on the proxy, then releases the operation lock
 * to wake the waiting sender.
 */
package com.normelia.fido2.sdk;

import android.content.Intent;
import android.os.RemoteException;

public class AccountServiceResultCallback extends FidoResponseListener.Stub {

    public final AccountServiceProxy proxy;

    public AccountServiceResultCallback(AccountServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
	public void onResponse(Intent intent) throws RemoteException {
        Fido2Utils.logInfo("AccountServiceProxy","process onResult()");

        // The reply is stored before the release, so the woken thread finds it.
        AccountServiceProxy.setResult(proxy,intent);

        // wake up the thread waiting for the response
        AccountServiceProxy.getOperationLock(proxy).release();
	}
}
