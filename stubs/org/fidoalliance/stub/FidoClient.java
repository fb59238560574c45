/*
 * Stand-in for the phone's FIDO client (a system app of the device, which no registry serves): the
 * authenticator behind the bound service and the activity that com.normelia.fido2.sdk talks to.
 * It reads the request Intent those channels send (requestid, operation "reg" or "sign", message =
 * the options as JSON) and answers with the extras ClientResult reads (status, requestid, message =
 * ClientMessageData as JSON, versionCode). Registration makes an EC P-256 key pair and a random
 * credential id, client data from the challenge and origin, and a "none" attestation object whose
 * authenticator data carries the device extensions (GMSupports, FIDO2VER). Authentication signs
 * authenticator data + client data hash with the credential's key. An excluded credential of the
 * rp refuses a registration and an unknown credential an authentication, with the error code the
 * SDK reads for the reported version: the status itself below 200, else status 127 with the code
 * in the message. A requested devicePubKey extension is answered with a device key of the credential.
 */
package org.fidoalliance.stub;

import android.content.Intent;
import android.util.Base64;

import com.normelia.fido2.sdk.ArrayItem;
import com.normelia.fido2.sdk.AttestedCredentialData;
import com.normelia.fido2.sdk.ByteStringItem;
import com.normelia.fido2.sdk.CborEncoder;
import com.normelia.fido2.sdk.CoseEc2Key;
import com.normelia.fido2.sdk.DataItem;
import com.normelia.fido2.sdk.MapItem;
import com.normelia.fido2.sdk.TextItem;
import com.normelia.fido2.sdk.UnsignedItem;
import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.parameter.Algorithm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FidoClient {

    /** Status of a handled request; any other value is an error. */
    public static final int STATUS_OK = 0;
    /** Error status whose message carries the authenticator's error code. */
    public static final int STATUS_AUTHENTICATOR_ERROR = 127;
    /** No credential of the rp: 0x2E in the extended form the SDK's ErrorHandler compares. */
    public static final int ERROR_NO_CREDENTIALS = 0x100 + 0x2E;
    /** A credential of the excludeList is held: 0x30 in the extended form. */
    public static final int ERROR_CREDENTIAL_EXCLUDED = 0x100 + 0x30;

    /** The client's version code; below 200 the SDK reads errors in the legacy way. */
    public static volatile int versionCode = 200;
    /** Version of the trusted application holding the keys, sent as FIDO2VER. */
    public static volatile String trustedVersion = "1.2.0";

    /**
     * The device's authenticators: menu index and aaguid (16 ASCII characters, "004A" then the
     * manufacturer code). The face authenticator has no attestation certificate.
     */
    static final int[] SUPPORTED_INDEXES = {1, 2, 4};
    static final String[] SUPPORTED_AAGUIDS = {"004A030000000001", "004A030000000002", "004A030000000004"};
    static final byte[] NON_SUPPORT_CERT = {2};

    static final Map<String, Credential> credentials = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    static final class Credential {
        final String rpId;
        final KeyPair keyPair;
        final byte[] userHandle;
        int signCount;
        KeyPair deviceKeyPair;

        Credential(String rpId, KeyPair keyPair, byte[] userHandle) {
            this.rpId = rpId;
            this.keyPair = keyPair;
            this.userHandle = userHandle;
        }
    }

    private FidoClient() {
    }

    /**
     * Answers one request Intent with the result Intent of the FIDO client.
     */
    public static Intent process(Intent request) {
        int requestId = request.getIntExtra("requestid", 0);
        Intent result = new Intent();
        result.putExtra("requestid", requestId);
        result.putExtra("versionCode", versionCode);
        try {
            JSONObject options = new JSONObject(request.getStringExtra("message"));
            JSONObject message = "sign".equals(request.getStringExtra("operation"))
                    ? authenticate(options) : register(options);
            int errorCode = message.optInt("errorCode", STATUS_OK);
            // Below 200 the client reports the error code as the status.
            result.putExtra("status", errorCode == STATUS_OK ? STATUS_OK
                    : versionCode < 200 ? errorCode : STATUS_AUTHENTICATOR_ERROR);
            result.putExtra("message", message.toString());
        } catch (JSONException | CborException | GeneralSecurityException e) {
            result.putExtra("status", STATUS_AUTHENTICATOR_ERROR);
            result.putExtra("message", "{\"errorMessage\":" + JSONObject.quote(e.toString()) + "}");
        }
        return result;
    }

    static JSONObject register(JSONObject options) throws JSONException, CborException, GeneralSecurityException {
        String rpId = options.getJSONObject("rp").optString("id");
        JSONObject user = options.optJSONObject("user");
        byte[] userHandle = user == null ? new byte[0] : bytes(user.optJSONArray("id"));
        JSONArray excludeList = options.optJSONArray("excludeList");
        for (int i = 0; excludeList != null && i < excludeList.length(); i++) {
            if (heldFor(rpId, bytes(excludeList.getJSONObject(i).optJSONArray("id"))) != null) {
                return new JSONObject().put("errorCode", ERROR_CREDENTIAL_EXCLUDED)
                        .put("errorMessage", "credential excluded for " + rpId);
            }
        }

        KeyPair keyPair = newKeyPair();
        byte[] credentialId = new byte[32];
        random.nextBytes(credentialId);
        Credential credential = new Credential(rpId, keyPair, userHandle);
        credentials.put(base64(credentialId), credential);

        AttestedCredentialData attested = new AttestedCredentialData();
        attested.aaguid = SUPPORTED_AAGUIDS[0].getBytes(StandardCharsets.US_ASCII);
        attested.credentialId = credentialId;
        attested.publicKey = coseKey((ECPublicKey) keyPair.getPublic());

        // UP, UV, AT and ED set; the sign count starts at 0.
        byte[] authenticatorData = concat(sha256(rpId.getBytes(StandardCharsets.UTF_8)),
                new byte[]{(byte) 0xC5}, ByteBuffer.allocate(4).putInt(0).array(),
                attested.encode(), deviceExtensions());

        MapItem attestation = new MapItem();
        attestation.put(new TextItem("fmt"), new TextItem("none"));
        attestation.put(new TextItem("attStmt"), new MapItem());
        attestation.put(new TextItem("authData"), new ByteStringItem(authenticatorData));

        byte[] clientData = clientData("webauthn.create", options, rpId);
        JSONObject message = new JSONObject();
        message.put("credentialId", json(credentialId));
        message.put("clientDataJson", json(clientData));
        message.put("attestationObject", json(encode(attestation)));
        message.put("authenticatorData", json(authenticatorData));
        message.put("transports", new JSONArray().put("internal"));
        message.put("nonSupportCert", json(NON_SUPPORT_CERT));
        putDevicePublicKey(message, options, credential);
        return message;
    }

    static JSONObject authenticate(JSONObject options) throws JSONException, CborException, GeneralSecurityException {
        String rpId = options.optString("rpId");
        byte[] credentialId = null;
        Credential credential = null;
        JSONArray allowList = options.optJSONArray("allowList");
        if (allowList != null && allowList.length() > 0) {
            for (int i = 0; i < allowList.length() && credential == null; i++) {
                byte[] id = bytes(allowList.getJSONObject(i).optJSONArray("id"));
                Credential candidate = heldFor(rpId, id);
                if (candidate != null) {
                    credentialId = id;
                    credential = candidate;
                }
            }
        } else {
            // Without an allow list any credential of the relying party (a discoverable one) is used.
            for (Map.Entry<String, Credential> entry : credentials.entrySet()) {
                if (entry.getValue().rpId.equals(rpId)) {
                    credentialId = Base64.decode(entry.getKey(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    credential = entry.getValue();
                    break;
                }
            }
        }
        JSONObject message = new JSONObject();
        if (credential == null) {
            message.put("errorCode", ERROR_NO_CREDENTIALS);
            message.put("errorMessage", "no credential for " + rpId);
            return message;
        }

        int signCount;
        synchronized (credential) {
            signCount = ++credential.signCount;
        }
        // UP and UV set.
        byte[] authenticatorData = concat(sha256(rpId.getBytes(StandardCharsets.UTF_8)),
                new byte[]{(byte) 0x05}, ByteBuffer.allocate(4).putInt(signCount).array());
        byte[] clientData = clientData("webauthn.get", options, rpId);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(credential.keyPair.getPrivate());
        signer.update(authenticatorData);
        signer.update(sha256(clientData));

        message.put("credentialId", json(credentialId));
        message.put("clientDataJson", json(clientData));
        message.put("authenticatorData", json(authenticatorData));
        message.put("signature", json(signer.sign()));
        message.put("userHandle", json(credential.userHandle));
        putDevicePublicKey(message, options, credential);
        return message;
    }

    /** The credential held under this id for the rp, or null. */
    static Credential heldFor(String rpId, byte[] id) {
        Credential credential = credentials.get(base64(id));
        return credential != null && credential.rpId.equals(rpId) ? credential : null;
    }

    /**
     * Answers the devicePubKey extension when the request asks for it: the public key of a device
     * key pair kept with the credential, as {"dpk": COSE key, "fmt": "none", "attStmt": {}}.
     */
    static void putDevicePublicKey(JSONObject message, JSONObject options, Credential credential)
            throws JSONException, CborException, GeneralSecurityException {
        JSONObject extensions = options.optJSONObject("extensions");
        if (extensions == null || !extensions.has("devicePubKey")) {
            return;
        }
        synchronized (credential) {
            if (credential.deviceKeyPair == null) {
                credential.deviceKeyPair = newKeyPair();
            }
        }
        MapItem output = new MapItem();
        output.put(new TextItem("dpk"), new ByteStringItem(coseKey((ECPublicKey) credential.deviceKeyPair.getPublic()).encode()));
        output.put(new TextItem("fmt"), new TextItem("none"));
        output.put(new TextItem("attStmt"), new MapItem());
        message.put("devicePubKey", json(encode(output)));
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    static CoseEc2Key coseKey(ECPublicKey publicKey) {
        CoseEc2Key coseKey = new CoseEc2Key();
        // kty 2 (EC2), crv 1 (P-256)
        coseKey.keyType = 2;
        coseKey.curve = 1;
        coseKey.algorithm = Algorithm.ES256;
        coseKey.xCoordinate = coordinate(publicKey.getW().getAffineX());
        coseKey.yCoordinate = coordinate(publicKey.getW().getAffineY());
        return coseKey;
    }

    /**
     * The extensions map of the authenticator data: GMSupports (a CBOR array of {index: aaguid}
     * maps) and FIDO2VER, both as byte strings.
     */
    static byte[] deviceExtensions() throws CborException {
        ArrayItem supports = new ArrayItem();
        for (int i = 0; i < SUPPORTED_INDEXES.length; i++) {
            MapItem entry = new MapItem();
            entry.put(new UnsignedItem(SUPPORTED_INDEXES[i]), new TextItem(SUPPORTED_AAGUIDS[i]));
            supports.add(entry);
        }
        MapItem extensions = new MapItem();
        extensions.put(new TextItem("GMSupports"), new ByteStringItem(encode(supports)));
        extensions.put(new TextItem("FIDO2VER"), new ByteStringItem(trustedVersion.getBytes(StandardCharsets.UTF_8)));
        return encode(extensions);
    }

    static byte[] clientData(String type, JSONObject options, String rpId) throws JSONException {
        String origin = options.optString("origin");
        JSONObject clientData = new JSONObject();
        clientData.put("type", type);
        clientData.put("challenge", base64(bytes(options.optJSONArray("challenge"))));
        clientData.put("origin", origin.isEmpty() ? "https://" + rpId : origin);
        return clientData.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] encode(DataItem item) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CborEncoder(out).encode(item);
        return out.toByteArray();
    }

    /** A coordinate as 32 unsigned big-endian bytes. */
    static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The SDK writes byte arrays as JSON arrays of numbers. */
    static byte[] bytes(JSONArray array) throws JSONException {
        if (array == null) {
            return new byte[0];
        }
        byte[] out = new byte[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) array.getInt(i);
        }
        return out;
    }

    static JSONArray json(byte[] data) throws JSONException {
        JSONArray array = new JSONArray();
        for (byte b : data) {
            array.put((int) b);
        }
        return array;
    }

    static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
