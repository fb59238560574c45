/*
 * Binder client interface for the IFIDOOperation descriptor, shaped like the account service.
 * asInterface yields a local implementation or a Proxy. sendIntent passes an Intent and a
 * FidoResponseListener, and since the call doesn't wait, the result arrives later through
 * onResponse.
 */
package com.normelia.fido2.sdk;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FidoOperationService extends IInterface {
    void sendIntent(Intent data, FidoResponseListener callback) throws RemoteException;

    abstract class Stub extends Binder implements FidoOperationService {
        /**
         * Returns null for a null binder, and skips the Proxy when the binder is a local
         * implementation of this interface.
         */
        public static FidoOperationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface("org.fidoalliance.aidl.IFIDOOperation");
            if (iInterface != null && (iInterface instanceof FidoOperationService)) {
                return (FidoOperationService) iInterface;
            }

            return new Proxy(obj);
        }

        static class Proxy implements FidoOperationService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public void sendIntent(Intent data, FidoResponseListener callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token, presence flag, Intent and callback binder are written in the
                    // order the receiving side must read them.
                    _data.writeInterfaceToken("org.fidoalliance.aidl.IFIDOOperation");
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    // One-way: there is no reply parcel, and the call returns without waiting.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
