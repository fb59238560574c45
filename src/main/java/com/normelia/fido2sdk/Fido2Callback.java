/*
 * Delivers a request's outcome: a typed response, or a code and message.
 */
package com.normelia.fido2sdk;

import androidx.annotation.NonNull;

public interface Fido2Callback<T> {

    void onFidoSuccess(T fidoResponse);



    void onFidoFailed(int code, @NonNull String error);
}
