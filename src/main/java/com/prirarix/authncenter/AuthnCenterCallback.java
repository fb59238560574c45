/*
 * Reports an auth call's outcome: a string result, or an error code with its message.
 */
package com.prirarix.authncenter;

public interface AuthnCenterCallback {
    void onSuccess (String result);
    void onFailure (long errorCode, CharSequence message);
}
