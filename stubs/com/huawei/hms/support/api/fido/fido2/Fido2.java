/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the entry point that hands out a client for an activity.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.app.Activity;

public class Fido2 {
    public static Fido2Client getFido2Client(Activity activity) {
        return new Fido2Client(activity);
    }
}
