/*
 * Listener passed to sendIntent: onResponse stores the result intent on the proxy before releasing
 * operationLock, so the thread waiting in sendRequest wakes with the result already set.
 */
package com.normelia.fido2.sdk;

import android.content.Intent;
import android.os.RemoteException;

public class ServiceResultCallback extends FidoResponseListener.Stub {
    public final ServiceProxy proxy;

    public ServiceResultCallback(ServiceProxy proxy) {
        super();
        this.proxy = proxy;
    }

    @Override
    public void onResponse(Intent resultIntent) throws RemoteException {

        Fido2Utils.logInfo("ServiceProxy", "process onResult()");
        ServiceProxy.setResult(proxy, resultIntent);
        ServiceProxy.getOperationLock(proxy)
                .release();
    }
}
