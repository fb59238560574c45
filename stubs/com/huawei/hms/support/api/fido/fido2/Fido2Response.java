/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the outcome of a request. A failure carries a FIDO2 status (codes as
 * app.auth.core.Fido2ErrorMap lists them) or a CTAP2 status of the authenticator, each with a message;
 * success has both zero.
 */
package com.huawei.hms.support.api.fido.fido2;

public class Fido2Response {
    private final int fido2Status;
    private final String fido2StatusMessage;
    private final int ctapStatus;
    private final String ctapStatusMessage;

    Fido2Response(int fido2Status, String fido2StatusMessage, int ctapStatus, String ctapStatusMessage) {
        this.fido2Status = fido2Status;
        this.fido2StatusMessage = fido2StatusMessage;
        this.ctapStatus = ctapStatus;
        this.ctapStatusMessage = ctapStatusMessage;
    }

    public boolean isSuccess() {
        return fido2Status == 0 && ctapStatus == 0;
    }

    public int getFido2Status() {
        return fido2Status;
    }

    public String getFido2StatusMessage() {
        return fido2StatusMessage;
    }

    public int getCtapStatus() {
        return ctapStatus;
    }

    public String getCtapStatusMessage() {
        return ctapStatusMessage;
    }
}
