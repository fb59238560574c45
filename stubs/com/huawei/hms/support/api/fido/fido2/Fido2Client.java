/*
 * Stand-in for the HMS FIDO2 client (com.huawei.hms.support.api.fido.fido2), which no registry
 * serves: the client of the device's FIDO2 service. It is supported where an activity answers its
 * Intent; the platform authenticators follow the device's fingerprint and face features. A request
 * becomes an Intent for that activity; the Intent the activity returns (the request, or none when the
 * user cancelled) is answered by the device's authenticator here: an EC P-256 key pair per
 * credential, client data from the request's challenge and origin, a "none" attestation object on
 * registration and an ES256 signature on authentication.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps every credential it makes, with its key pair and signature counter, only in the static
 * CREDENTIALS map, which all clients of the process share and which is emptied when the process
 * ends. The device's FIDO2 service, by contrast, keeps its credentials on the device across
 * restarts. So a credential registered before a restart is never found again here, and
 * authentication then ends in CTAP2_ERR_NO_CREDENTIALS.
 */
public class Fido2Client {
    // The Intent the device's FIDO2 activity answers, and the request it carries.
    static final String ACTION_FIDO2 = "com.huawei.hms.support.api.fido.fido2.action.FIDO2";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_RP_ID = "rpId";
    static final String EXTRA_ORIGIN = "origin";
    static final String EXTRA_CHALLENGE = "challenge";
    static final String EXTRA_ALGORITHMS = "algorithms";
    static final String EXTRA_CREDENTIAL_IDS = "credentialIds";

    // FIDO2 statuses, numbered as app.auth.core.Fido2ErrorMap lists them.
    static final int STATUS_NOT_SUPPORTED = 9;
    static final int STATUS_UNKNOWN = 28;
    static final int STATUS_DATA = 30;
    static final int STATUS_NOT_ALLOWED = 35;
    static final int STATUS_NO_PLATFORM_AUTHENTICATOR = 36;
    // CTAP2 statuses of the authenticator.
    static final int CTAP2_ERR_CREDENTIAL_EXCLUDED = 0x19;
    static final int CTAP2_ERR_NO_CREDENTIALS = 0x2E;

    // User verification methods of the platform authenticators.
    static final int USER_VERIFY_FINGERPRINT = 2;
    static final int USER_VERIFY_FACEPRINT = 16;

    // Authenticator data flags: user present, user verified, attested credential data.
    private static final int FLAG_UP = 0x01;
    private static final int FLAG_UV = 0x04;
    private static final int FLAG_AT = 0x40;
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    // The credentials the device's authenticator holds, by Base64url credential id.
    private static final Map<String, Credential> CREDENTIALS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Fido2Client(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return context.getPackageManager().resolveActivity(new Intent(ACTION_FIDO2), 0) != null;
    }

    public boolean hasPlatformAuthenticators() {
        return !getPlatformAuthenticators().isEmpty();
    }

    public List<AuthenticatorMetadata> getPlatformAuthenticators() {
        PackageManager packageManager = context.getPackageManager();
        List<AuthenticatorMetadata> authenticators = new ArrayList<>();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            authenticators.add(platformAuthenticator(PackageManager.FEATURE_FINGERPRINT, USER_VERIFY_FINGERPRINT));
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            authenticators.add(platformAuthenticator(PackageManager.FEATURE_FACE, USER_VERIFY_FACEPRINT));
        }
        return authenticators;
    }

    public void getRegistrationIntent(Fido2RegistrationRequest request, NativeFido2RegistrationOptions nativeOptions,
                                      Fido2IntentCallback callback) {
        PublicKeyCredentialCreationOptions options = request.options;
        if (options == null || options.rp == null || options.challenge == null) {
            answer(callback, null, STATUS_DATA, "The request has no rp or challenge");
            return;
        }
        AuthenticatorSelectionCriteria selection = options.authenticatorSelection;
        if (selection != null && Attachment.PLATFORM.equals(selection.attachment) && !hasPlatformAuthenticators()) {
            answer(callback, null, STATUS_NO_PLATFORM_AUTHENTICATOR, "The device has no platform authenticator");
            return;
        }
        List<PublicKeyCredentialParameters> parameters = options.pubKeyCredParams != null
                ? options.pubKeyCredParams : new ArrayList<PublicKeyCredentialParameters>();
        int[] algorithms = new int[parameters.size()];
        for (int i = 0; i < algorithms.length; i++) {
            algorithms[i] = parameters.get(i).algorithm.code;
        }
        Intent intent = requestIntent("webauthn.create", options.rp.id, request.origin, options.challenge, options.excludeList)
                .putExtra(EXTRA_ALGORITHMS, algorithms);
        answer(callback, new Fido2Intent(intent), 0, null);
    }

    public void getAuthenticationIntent(Fido2AuthenticationRequest request, NativeFido2AuthenticationOptions nativeOptions,
                                        Fido2IntentCallback callback) {
        PublicKeyCredentialRequestOptions options = request.options;
        if (options == null || options.rpId == null || options.challenge == null) {
            answer(callback, null, STATUS_DATA, "The request has no rp id or challenge");
            return;
        }
        Intent intent = requestIntent("webauthn.get", options.rpId, request.origin, options.challenge, options.allowList);
        answer(callback, new Fido2Intent(intent), 0, null);
    }

    /**
     * Answers the Intent the device's FIDO2 activity returned for a registration.
     */
    public Fido2RegistrationResponse getFido2RegistrationResponse(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_CHALLENGE)) {
            return new Fido2RegistrationResponse(STATUS_NOT_ALLOWED, "The user cancelled the operation", 0, null, null);
        }
        String rpId = data.getStringExtra(EXTRA_RP_ID);
        boolean es256 = false;
        for (int algorithm : data.getIntArrayExtra(EXTRA_ALGORITHMS)) {
            es256 |= algorithm == Algorithm.ES256.code;
        }
        if (!es256) {
            return new Fido2RegistrationResponse(STATUS_NOT_SUPPORTED, "The authenticator supports ES256 only", 0, null, null);
        }
        for (String excluded : data.getStringArrayListExtra(EXTRA_CREDENTIAL_IDS)) {
            Credential credential = CREDENTIALS.get(excluded);
            if (credential != null && credential.rpId.equals(rpId)) {
                return new Fido2RegistrationResponse(0, null, CTAP2_ERR_CREDENTIAL_EXCLUDED,
                        "A credential of the exclude list is on this authenticator", null);
            }
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            byte[] credentialId = new byte[32];
            RANDOM.nextBytes(credentialId);

            ByteArrayOutputStream authenticatorData = new ByteArrayOutputStream();
            // Sets the user-verified flag here, and again for every assertion, without any
            // verification step and whatever userVerification the selection criteria ask for. A
            // WebAuthn authenticator sets UV only after it has actually verified the user.
            write(authenticatorData, authenticatorData(rpId, FLAG_UP | FLAG_UV | FLAG_AT, 0));
            // AAGUID: zero, as attestation "none" gives it.
            write(authenticatorData, new byte[16]);
            authenticatorData.write(credentialId.length >> 8);
            authenticatorData.write(credentialId.length);
            write(authenticatorData, credentialId);
            writeCoseKey(authenticatorData, (ECPublicKey) keyPair.getPublic());

            ByteArrayOutputStream attestationObject = new ByteArrayOutputStream();
            attestationObject.write(0xA3);
            writeText(attestationObject, "fmt");
            writeText(attestationObject, "none");
            writeText(attestationObject, "attStmt");
            attestationObject.write(0xA0);
            writeText(attestationObject, "authData");
            writeHead(attestationObject, 2, authenticatorData.size());
            write(attestationObject, authenticatorData.toByteArray());

            CREDENTIALS.put(Base64.encodeToString(credentialId, BASE64URL), new Credential(rpId, keyPair));
            return new Fido2RegistrationResponse(0, null, 0, null,
                    new AuthenticatorAttestationResponse(credentialId, clientData(data), attestationObject.toByteArray()));
        } catch (GeneralSecurityException | JSONException e) {
            return new Fido2RegistrationResponse(STATUS_UNKNOWN, e.getMessage(), 0, null, null);
        }
    }

    /**
     * Answers the Intent the device's FIDO2 activity returned for an authentication: the first
     * credential of the rp that the allow list names (any of the rp's when the list is empty) signs.
     */
    public Fido2AuthenticationResponse getFido2AuthenticationResponse(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_CHALLENGE)) {
            return new Fido2AuthenticationResponse(STATUS_NOT_ALLOWED, "The user cancelled the operation", 0, null, null);
        }
        String rpId = data.getStringExtra(EXTRA_RP_ID);
        List<String> allowed = data.getStringArrayListExtra(EXTRA_CREDENTIAL_IDS);
        for (Map.Entry<String, Credential> entry : CREDENTIALS.entrySet()) {
            Credential credential = entry.getValue();
            if (!credential.rpId.equals(rpId) || (!allowed.isEmpty() && !allowed.contains(entry.getKey()))) {
                continue;
            }
            try {
                credential.signCount++;
                byte[] clientDataJson = clientData(data);
                byte[] authenticatorData = authenticatorData(rpId, FLAG_UP | FLAG_UV, credential.signCount);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(credential.keyPair.getPrivate());
                signer.update(authenticatorData);
                signer.update(MessageDigest.getInstance("SHA-256").digest(clientDataJson));
                return new Fido2AuthenticationResponse(0, null, 0, null, new AuthenticatorAssertionResponse(
                        Base64.decode(entry.getKey(), BASE64URL), clientDataJson, authenticatorData, signer.sign()));
            } catch (GeneralSecurityException | JSONException e) {
                return new Fido2AuthenticationResponse(STATUS_UNKNOWN, e.getMessage(), 0, null, null);
            }
        }
        return new Fido2AuthenticationResponse(0, null, CTAP2_ERR_NO_CREDENTIALS,
                "No credential of the rp is on this authenticator", null);
    }

    private AuthenticatorMetadata platformAuthenticator(String feature, int uvm) {
        // An authenticator in the platform supports the extensions meant for platform authenticators.
        List<String> extensions = new ArrayList<>();
        for (Fido2Extension extension : new Fido2Extension[] {Fido2Extension.W3C_WEBAUTHN_UVI,
                Fido2Extension.HMS_R_PA_CIBBE_01, Fido2Extension.HMS_RA_C_PACL_01}) {
            if (extension.isApplicableComponent(Fido2Extension.COMPONENT_PLATFORM_AUTHENTICATOR)) {
                extensions.add(extension.getIdentifier());
            }
        }
        String aaguid = UUID.nameUUIDFromBytes(feature.getBytes(StandardCharsets.UTF_8)).toString();
        return new AuthenticatorMetadata(aaguid, uvm, extensions);
    }

    private Intent requestIntent(String type, String rpId, String origin, byte[] challenge,
                                 List<PublicKeyCredentialDescriptor> credentials) {
        ArrayList<String> credentialIds = new ArrayList<>();
        if (credentials != null) {
            for (PublicKeyCredentialDescriptor descriptor : credentials) {
                credentialIds.add(Base64.encodeToString(descriptor.id, BASE64URL));
            }
        }
        return new Intent(ACTION_FIDO2)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_RP_ID, rpId)
                .putExtra(EXTRA_ORIGIN, origin != null ? origin : "https://" + rpId)
                .putExtra(EXTRA_CHALLENGE, challenge)
                .putStringArrayListExtra(EXTRA_CREDENTIAL_IDS, credentialIds);
    }

    private void answer(final Fido2IntentCallback callback, final Fido2Intent intent, final int errorCode,
                        final String errMsg) {
        // The service answers later, on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    callback.onSuccess(intent);
                } else {
                    callback.onFailure(errorCode, errMsg);
                }
            }
        });
    }

    private static byte[] clientData(Intent request) throws JSONException {
        JSONObject clientData = new JSONObject();
        clientData.put("type", request.getStringExtra(EXTRA_TYPE));
        clientData.put("challenge", Base64.encodeToString(request.getByteArrayExtra(EXTRA_CHALLENGE), BASE64URL));
        clientData.put("origin", request.getStringExtra(EXTRA_ORIGIN));
        return clientData.toString().getBytes(StandardCharsets.UTF_8);
    }

    // SHA-256 of the rp id, the flags and the big-endian signature counter.
    private static byte[] authenticatorData(String rpId, int flags, int signCount) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)));
        out.write(flags);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(signCount >> shift);
        }
        return out.toByteArray();
    }

    // COSE_Key {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}.
    private static void writeCoseKey(ByteArrayOutputStream out, ECPublicKey key) {
        write(out, new byte[] {(byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21});
        writeHead(out, 2, 32);
        write(out, coordinate(key.getW().getAffineX()));
        out.write(0x22);
        writeHead(out, 2, 32);
        write(out, coordinate(key.getW().getAffineY()));
    }

    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] coordinate = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, coordinate, 32 - length, length);
        return coordinate;
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeHead(out, 3, bytes.length);
        write(out, bytes);
    }

    // CBOR head of a major type with a length below 65536.
    private static void writeHead(ByteArrayOutputStream out, int majorType, int length) {
        if (length < 24) {
            out.write(majorType << 5 | length);
        } else if (length < 256) {
            out.write(majorType << 5 | 24);
            out.write(length);
        } else {
            out.write(majorType << 5 | 25);
            out.write(length >> 8);
            out.write(length);
        }
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static final class Credential {
        final String rpId;
        final KeyPair keyPair;
        int signCount;

        Credential(String rpId, KeyPair keyPair) {
            this.rpId = rpId;
            this.keyPair = keyPair;
        }
    }
}
