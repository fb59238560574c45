/*
 * Turns a ClientResult into either a JSON response string or a Fido2Exception that carries a
 * Fido2SdkStatus code and message. The base buildResponseJson rejects status 18. Otherwise it
 * packs the status, the message's error code and text, and the version into JSON. Each nested
 * subclass first runs checkStatusCode for statuses 3, 5 and 11. It then matches further codes
 * built with toErrorCode: the legacy one matches against the status itself, and the other matches
 * against the message's errorCode when the status is 127. Any code left unmatched is passed to the
 * base method.
 */
package com.normelia.fido2.sdk;

import android.text.TextUtils;

import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.osec.bean.ClientMessageData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ErrorHandler {

    /**
     * The message is parsed before the status check so that the status 18 path can use its
     * errorMessage in place of the stock NOT_SECURITY text. When a subclass delegates here, the
     * message is parsed a second time.
     */
    public  String buildResponseJson(ClientResult clientResult) throws Fido2Exception {
        ClientMessageData messageData = clientResult.parseMessage();
        //status 18 is reported as a missing security key
        if(clientResult.status == 18)
        {
            Fido2SdkStatus noSecurityKey=Fido2SdkStatus.NOT_SECURITY;
            String message = noSecurityKey.getMessage();
            if (messageData != null && !TextUtils.isEmpty(messageData.errorMessage)) {
                message = messageData.errorMessage;
            }
            throw new Fido2Exception(noSecurityKey.getCode(), message);
        }
        JSONObject object=new JSONObject();
        try {
            object.put("clientCode",clientResult.status);

            // akCode is written only for a parsed message with a non-zero errorCode, and message
            // only for a non-empty errorMessage. clientCode and version are written for every
            // result that gets this far.
            if (messageData != null && messageData.errorCode != 0)
                object.put("akCode", messageData.errorCode);

            if(messageData!=null&&!TextUtils.isEmpty(messageData.errorMessage))
                object.put("message",messageData.errorMessage);

            object.put("version",clientResult.version);

        } catch (JSONException e) {
        }

        return object.toString();
    }

    /**
     * Shared first check for both subclasses. Statuses 3, 5 and 11 throw USER_CANCEL, TIMEOUT, or
     * NO_SUPPORT with the INVALID_STATE_ERR text, and any other status returns without effect.
     */
    public void checkStatusCode(int statusCode) throws Fido2Exception {
        if (statusCode == 3) {
            Fido2SdkStatus userCancel = Fido2SdkStatus.USER_CANCEL;
            throw new Fido2Exception(userCancel.getCode(), userCancel.getMessage());
        } else if (statusCode == 5) {
            Fido2SdkStatus timeout = Fido2SdkStatus.TIMEOUT;
            throw new Fido2Exception(timeout.getCode(), timeout.getMessage());
        } else if (statusCode == 11) {
            Fido2SdkStatus noSupport = Fido2SdkStatus.NO_SUPPORT;
            throw new Fido2Exception(noSupport.getCode(), noSupport.getMessage("INVALID_STATE_ERR"));
        }
    }

    /**
     * Rebuilds the unsigned value of the byte from its two nibbles, so the result equals value &
     * 0xff, plus 256 when extended is set. For example, (byte)-100 is 0x9c: high 9 and low 12 give
     * 156, or 412 when extended.
     */
    public int toErrorCode(byte value, boolean extended) {
        int high = value >> 4 & 15;
        int low = value & 15;
        int code = high * 16 + low;
        if (extended) {
            code += 256;
        }
        return code;
    }


    public static  class LegacyErrorHandler extends ErrorHandler {

        public   String buildResponseJson(ClientResult clientResult) throws Fido2Exception {
            Fido2Utils.logInfo("Code1","disposeErrorCode status=" + clientResult.status + " version=" + clientResult.version);
            // This runs before the extended comparisons, so statuses 3, 5 and 11 throw here and
            // never reach them.
            this.checkStatusCode(clientResult.status);
            int status = clientResult.status;
            // Every comparison uses the extended form, so only statuses from 256 to 511 can match.
            // The bytes 39, 47, 127, 48, -100, -13 and 46 become 295, 303, 383, 304, 412, 499 and
            // 302.
            if (status == this.toErrorCode((byte)39, true)) {
                Fido2SdkStatus userCancel = Fido2SdkStatus.USER_CANCEL;
                throw new Fido2Exception(userCancel.getCode(), userCancel.getMessage());
            } else if (status == this.toErrorCode((byte)47, true)) {
                Fido2SdkStatus keyTimeout = Fido2SdkStatus.TIMEOUT;
                throw new Fido2Exception(keyTimeout.getCode(), keyTimeout.getMessage());
            } else if (status == this.toErrorCode((byte)127, true)) {
                Fido2SdkStatus uvMismatch = Fido2SdkStatus.UV_MISMATCH;
                throw new Fido2Exception(uvMismatch.getCode(), uvMismatch.getMessage());
            } else if (status == this.toErrorCode((byte)48, true)) {
                Fido2SdkStatus repeatRegistration = Fido2SdkStatus.REPEAT_REGISTRATION;
                throw new Fido2Exception(repeatRegistration.getCode(), repeatRegistration.getMessage());
            } else if (status == this.toErrorCode((byte)-100, true)) {
                Fido2SdkStatus unRegister = Fido2SdkStatus.NOT_REGISTERED;
                throw new Fido2Exception(unRegister.getCode(), unRegister.getMessage());
            } else if (status == this.toErrorCode((byte)-13, true)) {
                Fido2SdkStatus noSupportVendor = Fido2SdkStatus.NO_SUPPORT;
                throw new Fido2Exception(noSupportVendor.getCode(), noSupportVendor.getMessage("vendor"));
            } else if(status == this.toErrorCode((byte)46, true)) {
                Fido2SdkStatus notCredential = Fido2SdkStatus.NOT_CREDENTIALS;
                throw new Fido2Exception(notCredential.getCode(), notCredential.getMessage());
            } else {
                // Unmatched statuses, including 18, go to the base handler, which parses the
                // message again.
                return super.buildResponseJson(clientResult);
            }
        }
    }

    /**
     * Maps the error code carried in the message when the status is 127.
     */
    public static class ErrorCodeHandler extends ErrorHandler {

        @Override
        public String buildResponseJson(ClientResult clientResult) throws Fido2Exception {
            Fido2Utils.logInfo("Code200","disposeErrorCode status=" + clientResult.status + " version=" + clientResult.version);
            checkStatusCode(clientResult.status);

            // The message is parsed here and parsed again inside the base handler whenever this
            // method delegates to it.
            ClientMessageData messageData = clientResult.parseMessage();
            // errorCode is examined only for status 127 with a message that parses. Any other
            // status, or a message that yields null, goes straight to the base handler.
            if (clientResult.status == 127 && messageData != null) {
                int errorCode = messageData.errorCode;
                // The codes mix plain and extended forms. 0x27, 0x2f, 0x3c, 0xf5 and 0xf3 compare
                // as 39, 47, 60, 245 and 243, while 0x30, 0x9c and 0x2e compare as 304, 412 and
                // 302.
                if (errorCode == toErrorCode((byte) 0x27, false)) {
                    Fido2SdkStatus userCancel = Fido2SdkStatus.USER_CANCEL;
                    throw new Fido2Exception(userCancel.getCode(), userCancel.getMessage());
                } else if (errorCode == toErrorCode((byte) 0x2f, false)) {
                    Fido2SdkStatus keyTimeout = Fido2SdkStatus.TIMEOUT;
                    throw new Fido2Exception(keyTimeout.getCode(), keyTimeout.getMessage());
                } else if (errorCode == toErrorCode((byte) 0x3c, false)) {
                    Fido2SdkStatus uvMismatch = Fido2SdkStatus.UV_MISMATCH;
                    throw new Fido2Exception(uvMismatch.getCode(), uvMismatch.getMessage());
                } else if (errorCode == toErrorCode((byte) 0xf5, false)) {
                    Fido2SdkStatus againLater = Fido2SdkStatus.AGAIN_LATER;
                    throw new Fido2Exception(againLater.getCode(), againLater.getMessage());
                } else if (errorCode == toErrorCode((byte) 0x30, true)) {
                    Fido2SdkStatus repeatRegistration = Fido2SdkStatus.REPEAT_REGISTRATION;
                    throw new Fido2Exception(repeatRegistration.getCode(), repeatRegistration.getMessage());
                } else if (errorCode == toErrorCode((byte) 0x9c, true)) {
                    Fido2SdkStatus unRegister = Fido2SdkStatus.NOT_REGISTERED;
                    throw new Fido2Exception(unRegister.getCode(), unRegister.getMessage());
                } else if (errorCode == toErrorCode((byte) 0xf3, false)) {
                    Fido2SdkStatus noSupportVendor = Fido2SdkStatus.NO_SUPPORT;
                    throw new Fido2Exception(noSupportVendor.getCode(), noSupportVendor.getMessage("vendor"));
                } else if (errorCode == toErrorCode((byte) 0x2e, true)) {
                    Fido2SdkStatus notCredential = Fido2SdkStatus.NOT_CREDENTIALS;
                    throw new Fido2Exception(notCredential.getCode(), notCredential.getMessage());
                } else {
                    // An unmatched errorCode with status 127 still produces a JSON string, and
                    // that code appears as akCode when it is non-zero.
                    return super.buildResponseJson(clientResult);
                }
            } else
                return super.buildResponseJson(clientResult);
        }
    }


}
