/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the answer of Fido2Client.getRegistrationIntent / getAuthenticationIntent, given on the
 * main thread.
 */
package com.huawei.hms.support.api.fido.fido2;

public interface Fido2IntentCallback {
    void onSuccess(Fido2Intent fido2Intent);

    void onFailure(int errorCode, CharSequence errMsg);
}
