/*
 * Describes one authenticator by AAGUID, auth type, user verification method, platform and
 * security level, with optional client and trusted versions. It runs FIDO requests through a
 * FidoController. The descriptive fields are fixed at construction. The controller is attached
 * later with setFido2Controller, and execute forwards the activity, request and callback to it.
 * The nested enums map code strings to constants, and each lookup returns NULL when no code
 * matches.
 */
package com.normelia.fido2sdk;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.normelia.fido2.sdk.FidoController;
import com.normelia.fido2.sdk.Fido2Utils;

public abstract class Authenticator {

    public static final String TAG = "Authenticator";

    @NonNull
    public final String aaguid;
    @NonNull
    public final UVM uvm;
    @NonNull
    public final Platform platform;
    @NonNull
    public final SecurityLevel securityLevel;
    @NonNull
    public final String authType;

    /**
     * This stays null until setFido2Controller is called; until then execute reports SDK_ERROR
     * through the callback instead of throwing.
     */
    public FidoController mController;
    public String clientVersion;
    public String trustedVersion;

    public Authenticator(@NonNull String authType, @NonNull String aaguid, @NonNull UVM uvm, @NonNull SecurityLevel securityLevel, @NonNull Platform platform) {
        this.authType = authType;
        this.aaguid = aaguid;
        this.uvm = uvm;
        this.securityLevel = securityLevel;
        this.platform = platform;
    }

    @NonNull
    public String getAaguid() {
        return aaguid;
    }

    @NonNull
    public String getAuthType() {
        return authType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getTrustedVersion() {
        return trustedVersion;
    }

    @NonNull
    public Platform getPlatform() {
        return platform;
    }

    @NonNull
    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    @NonNull
    public UVM getUvm() {
        return uvm;
    }

    /**
     * Only the trusted version has a setter; clientVersion stays null unless the public field is
     * assigned directly.
     */
    public void setTrustedVersion(String trustedVersion) {
        this.trustedVersion = trustedVersion;
    }

    /**
     * Here trustedVersion is labelled taVersion.
     */
    @Override
    public String toString() {
        return "Authenticator{" +
                "aaguid='" + aaguid + '\'' +
                ", uvm=" + uvm +
                ", platform=" + platform +
                ", securityLevel=" + securityLevel +
                ", authType='" + authType + '\'' +
                ", clientVersion=" + clientVersion +
                ", taVersion=" + trustedVersion +
                '}';
    }

    /**
     * Codes are matched as exact strings, so "1" does not find FINGERPRINT.
     */
    public enum UVM {
        SILENT("0000"),
        FINGERPRINT("0001"),
        FACE("0002"),
        PIN("0003"),
        NULL ("");

        public final String value;

        UVM(String value) {
            this.value = value;
        }

        /**
         * Scans values() in order. A null argument matches nothing, since equals(null) is false,
         * and yields NULL, as do unknown codes and the empty string.
         */
        public static UVM getUVM(String value) {

            for (UVM uvm : UVM.values()) {
                if (uvm.value.equals(value)) {
                    return uvm;
                }
            }
            return NULL;
        }


    }

    public enum Platform {
        GOOGLE("0000"),
        HUAWEI("0100"),
        VIVO("0200"),
        OPPO("0300"),
        HONOR("0400"),
        XIAOMI("0500"),
        MEIZU("0600"),
        XINGJI("0700"),
        NIO("0800"),
        NULL ("");

        public final String value;

        Platform(String value) {
            this.value = value;
        }

        /**
         * Same rule as getUVM: unknown, empty or null codes give the NULL constant, never a null
         * reference.
         */
        @NonNull
        public static Platform getManufacture(String value) {

            for (Platform platform : Platform.values()) {
                if (platform.value.equals(value)) {
                    return platform;
                }
            }
            return NULL;
        }

    }

    public enum SecurityLevel {

        SE("0001"),
        TEE("0002"),
        KEYSTORE("0003"),
        NULL ("");

        public final String value;

        SecurityLevel(String value) {
            this.value = value;
        }

        @NonNull
        public static SecurityLevel getSecurityLevel(String value) {

            for (SecurityLevel securityLevel : SecurityLevel.values()) {
                if (securityLevel.value.equals(value)) {
                    return securityLevel;
                }
            }
            return NULL;
        }
    }

    /**
     * Executes the request.
     */
    public void execute(Activity activity, Fido2Request request, final Fido2Callback<Fido2Response> callback) {
        Fido2Utils.logInfo(TAG, "execute");

        Fido2Utils.checkRequestArguments(activity, request, callback);

        // A missing controller is reported through onFidoFailed with SDK_ERROR rather than thrown,
        // so the failure reaches the caller's callback.
        if (mController == null) {
            int code = Fido2SdkStatus.SDK_ERROR.getCode();
            String message = Fido2SdkStatus.SDK_ERROR.getMessage("Authenticator controller is Null");
            callback.onFidoFailed(code, message);

        } else {
            mController.execute(activity, request, callback);
        }

    }

    public void setFido2Controller(FidoController controller) {
        mController = controller;
    }

}
