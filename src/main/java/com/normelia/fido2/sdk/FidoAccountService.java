/*
 * Binder client interface for the IFIDOAccount descriptor. asInterface turns a service binder into
 * an object whose sendIntent sends an Intent plus a FidoResponseListener callback. The call is
 * one-way, so the answer arrives later through the callback's onResponse.
 */
package com.normelia.fido2.sdk;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FidoAccountService extends IInterface {
    void sendIntent(Intent data, FidoResponseListener callback) throws RemoteException;

    abstract class Stub extends Binder implements FidoAccountService {
        /**
         * Null gives null. A binder in this process that already implements the interface is
         * returned directly, and anything else is wrapped in a Proxy.
         */
        public static FidoAccountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface("org.fidoalliance.aidl.IFIDOAccount");
            if (iInterface != null && iInterface instanceof FidoAccountService) {
                return (FidoAccountService) iInterface;
            }

            return new Stub.Proxy(obj);
        }

        static class Proxy implements FidoAccountService {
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
                    _data.writeInterfaceToken("org.fidoalliance.aidl.IFIDOAccount");
                    // A 1 or 0 flag tells the receiver whether an Intent follows, which lets a
                    // null Intent be sent.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    // FLAG_ONEWAY with no reply parcel returns without waiting for the remote
                    // side; the parcel is still recycled in finally.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
