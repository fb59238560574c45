/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the Intent carrying a request to the device's FIDO2 activity.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.app.Activity;
import android.content.Intent;

public class Fido2Intent {
    private final Intent intent;

    Fido2Intent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Starts the device's FIDO2 activity for result; the Intent it returns goes to
     * Fido2Client.getFido2RegistrationResponse or getFido2AuthenticationResponse.
     */
    public void launchFido2Activity(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
