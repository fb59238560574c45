/*
 * Authenticator subtype created by OsecApiClient; it hands all five descriptor values to the base
 * constructor and stores the controller passed to setFido2Controller.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.Authenticator;

public final class OsecAuthenticator extends Authenticator {

    public OsecAuthenticator(String type
            , String aaguid
            , UVM uvm
            , SecurityLevel securityLevel
            , Platform manufacture) {

        super(type, aaguid, uvm, securityLevel, manufacture);
    }

    @Override
    public void setFido2Controller(FidoController controller) {
        this.mController = controller;
    }
}
