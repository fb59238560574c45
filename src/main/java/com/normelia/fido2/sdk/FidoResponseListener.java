/*
 * Receiving side of the one-way callback: subclasses implement onResponse, and onTransact unpacks
 * each incoming call into it.
 */
package com.normelia.fido2.sdk;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FidoResponseListener extends IInterface {
    void onResponse(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements FidoResponseListener {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when the caller
            // is in the same process.
            this.attachInterface(this, "org.fidoalliance.aidl.IFIDOResponseListener");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("org.fidoalliance.aidl.IFIDOResponseListener");
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION:
                    data.enforceInterface("org.fidoalliance.aidl.IFIDOResponseListener");

                    // A nonzero int flag means an Intent follows; zero gives onResponse a null
                    // Intent.
                    Intent intent = (data.readInt() != 0) ? Intent.CREATOR.createFromParcel(data) : null;
                    this.onResponse(intent);
                    reply.writeNoException();
                    return true;
                default:
                    // Any other code goes to the Binder default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
