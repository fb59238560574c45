/*
 * Stand-in for the bound service of the phone's FIDO client (action
 * org.fidoalliance.aidl.FIDO_OPERATION; MIME application/fido.fido2_client+json for operations,
 * application/fido.fido2_account+json for the account service). It answers the binder protocol of
 * FidoOperationService / FidoAccountService (transaction 1: interface token, 1 and the request
 * Intent, the listener binder) through FidoResponseListener (transaction 1: interface token, 1 and
 * the result Intent), with the result FidoClient computes from the request.
 */
package org.fidoalliance.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class FidoClientService extends Service {

    public static final String ACCOUNT_TYPE = "application/fido.fido2_account+json";

    @Override
    public IBinder onBind(Intent intent) {
        String descriptor = intent != null && ACCOUNT_TYPE.equals(intent.getType())
                ? "org.fidoalliance.aidl.IFIDOAccount" : "org.fidoalliance.aidl.IFIDOOperation";
        return new OperationBinder(descriptor);
    }

    static final class OperationBinder extends Binder {
        final String descriptor;

        OperationBinder(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(descriptor);
            Intent request = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
            IBinder listener = data.readStrongBinder();
            if (request == null || listener == null) {
                return true;
            }
            Intent result = FidoClient.process(request);

            Parcel response = Parcel.obtain();
            Parcel responseReply = Parcel.obtain();
            try {
                response.writeInterfaceToken("org.fidoalliance.aidl.IFIDOResponseListener");
                response.writeInt(1);
                result.writeToParcel(response, 0);
                listener.transact(IBinder.FIRST_CALL_TRANSACTION, response, responseReply, 0);
            } finally {
                response.recycle();
                responseReply.recycle();
            }
            return true;
        }
    }
}
