/*
 * Wraps the reply intent from the FIDO2 client. The constructor copies the status, request id,
 * message and version extras, and it fails with a Fido2Exception when the intent is null or lacks
 * status or requestid. parseMessage later turns the message JSON into a ClientMessageData through
 * the Fido2Utils unwrap helpers. The error handlers in this package read status, version and the
 * parsed message from this object to build their response or exception.
 */
package com.normelia.fido2.sdk;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.osec.bean.ClientMessageData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *   Result returned by the FIDO2 client through an intent
 */
public class ClientResult {

    //result code
    public int status;
    public int requestId;

    //Json
    public String message;

    //version
    public int version;

    /**
     * The checks run in order: a null intent gives NO_SUPPORT, and a missing status or requestid
     * extra gives ERROR_RESPONSE_FIDO2. Only these two extras are required; message and
     * versionCode fall back to null and 0.
     */
    public ClientResult(Intent data) throws Fido2Exception {
        if (data == null) {
            Fido2SdkStatus noSupport = Fido2SdkStatus.NO_SUPPORT;
            throw new Fido2Exception(noSupport.getCode(), noSupport.getMessage("Fido2 response intent is Null"));
        } else if (!data.hasExtra("status")) {
            Fido2SdkStatus responseError = Fido2SdkStatus.ERROR_RESPONSE_FIDO2;
            throw new Fido2Exception(responseError.getCode(), responseError.getMessage("Intent hasExtra error by status"));
        } else if (!data.hasExtra("requestid")) {
            Fido2SdkStatus responseError = Fido2SdkStatus.ERROR_RESPONSE_FIDO2;
            throw new Fido2Exception(responseError.getCode(), responseError.getMessage("Intent hasExtra error by requestid"));
        } else {
            // Presence was checked above, so the -1 and 0 defaults apply only when the extra
            // exists but is not stored as an int.
            this.status = data.getIntExtra("status", -1);
            this.requestId = data.getIntExtra("requestid", 0);
            this.message = data.getStringExtra("message");
            this.version = data.getIntExtra("versionCode", 0);
        }
    }

    /**
     * Returns null when the message is null or empty, when the first value is JSON null, or when
     * the first value does not parse.
     */
    public ClientMessageData parseMessage() {
        if (TextUtils.isEmpty(this.message)) {
            return null;
        }
        Object result = null;
        String json = this.message;
        if (json != null) {
            Log.d("Json", "fromJson:" + json + " type:" + String.valueOf(ClientMessageData.class));
            if (!TextUtils.isEmpty(json)) {
                JSONTokener tokener = new JSONTokener(json);
                // Only the first JSON value is used, because every path through the body ends in
                // break; any text after that value is ignored.
                while (tokener.more()) {
                    Object value;
                    try {
                        // A value that fails to parse is logged and ends reading, as the tokener
                        // may not have moved past it.
                        value = tokener.nextValue();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        value = null;
                    }
                    if (value == null) {
                        Log.e("Json", "unWrap: nextValue failed");
                        break;
                    }
                    // A literal JSON null leaves result as null, so the method returns null.
                    if (value == JSONObject.NULL) {
                        break;
                    }
                    // A JSONObject and a JSONArray each have their own unwrap helper, and anything
                    // else, such as a string or a number, goes to unWrapPrimitive. All three
                    // target ClientMessageData.
                    result = value instanceof JSONObject ? Fido2Utils.unWrapObject((JSONObject) value, ClientMessageData.class)
                            : value instanceof JSONArray ? Fido2Utils.unWrapArray((JSONArray) value, ClientMessageData.class)
                            : Fido2Utils.unWrapPrimitive(value, ClientMessageData.class);
                    break;
                }
            } else {
                Log.d("Json", "unWrap: jsonStr empty");
            }
        }
        // If a helper returns something other than a ClientMessageData, this cast throws
        // ClassCastException.
        return (ClientMessageData) result;
    }

    @Override
    public String toString() {
        return "ClientResult{" +
                "status=" + status +
                ", requestId=" + requestId +
                ", message='" + message + '\'' +
                ", version=" + version +
                '}';
    }
}
