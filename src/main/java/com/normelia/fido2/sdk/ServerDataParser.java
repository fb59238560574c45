/*
 * Converts a relying party's JSON challenge into WebAuthn option objects, either creation options
 * for registration or request options for sign-in; isPublicKeyRequest tells the two apart. Both
 * paths first call parseBaseOptions for the challenge, extensions and timeout, then read their own
 * fields. Both build credential descriptor lists with parseCredentialList. Extension values go
 * through the recursive parseExtension, and unsupported ones are logged and dropped instead of
 * failing the parse. Missing optional fields leave the matching setting unset, while missing
 * required ones throw JSONException.
 */
package com.normelia.fido2.sdk;

import android.text.TextUtils;

import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.parameter.Algorithm;
import com.normelia.fido2sdk.parameter.Attachment;
import com.normelia.fido2sdk.parameter.AttestationConveyancePreference;
import com.normelia.fido2sdk.parameter.AuthenticatorSelection;
import com.normelia.fido2sdk.parameter.AuthenticatorTransport;
import com.normelia.fido2sdk.parameter.ExtensionsDevicePublicKey;
import com.normelia.fido2sdk.parameter.PubKeyCredParams;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialCreationOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialRequestOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialType;
import com.normelia.fido2sdk.parameter.ResidentKeyRequirement;
import com.normelia.fido2sdk.parameter.Rp;
import com.normelia.fido2sdk.parameter.User;
import com.normelia.fido2sdk.parameter.UserVerificationRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataParser {
    /**
     * Any object with "allowCredentials" or "rpId" counts as a request, since parseRequestOptions
     * needs rpId while creation payloads carry an "rp" object instead; null gives false.
     */
    public static boolean isPublicKeyRequest(JSONObject challengeObj) {
        return challengeObj != null && (challengeObj.has("allowCredentials") || challengeObj.has("rpId"));
    }

    /**
     * Throws JSONException when "rp" or "user" is absent, or when an entry of pubKeyCredParams or
     * excludeCredentials is not an object.
     */
    public static PublicKeyCredentialCreationOptions parseCreationOptions(JSONObject challengeObj) throws JSONException, Fido2Exception {
        PublicKeyCredentialCreationOptions options = new PublicKeyCredentialCreationOptions();
        parseBaseOptions(options, challengeObj);

        // getJSONObject throws JSONException when "rp" or "user" is missing or is not an object.
        // Fields missing inside them become "" for rp, or null for the user names. The user id is
        // URL-safe base64 like the challenge and credential ids; a missing one gives no bytes.
        JSONObject obj = challengeObj.getJSONObject("rp");
        options.setRp(new Rp(obj.optString("id"), obj.optString("name")));

        obj = challengeObj.getJSONObject("user");
        options.setUser(new User(
                ByteUtils.decodeBase64(obj.optString("id")),
                obj.optString("displayName", null),
                obj.optString("name", null)));

        //Get PubKeyCredParams
        JSONArray params = challengeObj.optJSONArray("pubKeyCredParams");
        // An absent or empty array leaves pubKeyCredParams unset. Any other array is set even if
        // every entry is dropped, so [{"alg": n}], where Algorithm.decode maps n to null, sets an
        // empty list.
        if (params != null && params.length() > 0) {
            List<PubKeyCredParams> credParams = new ArrayList<>();
            for (int i = 0; i < params.length(); i++) {
                JSONObject paramObj = params.getJSONObject(i);
                // A missing "alg" reads as 0 before decoding.
                Algorithm alg = Algorithm.decode(paramObj.optInt("alg"));
                if (alg != null) {
                    // Each entry's "type" is ignored, and every kept entry is typed public-key.
                    credParams.add(new PubKeyCredParams(alg, PublicKeyCredentialType.PUBLIC_KEY));
                }
            }
            options.setPubKeyCredParams(credParams);
        }

        //Get AuthenticatorSelection
        JSONObject selectionObj = challengeObj.optJSONObject("authenticatorSelection");
        if (selectionObj != null) {
            Attachment attachment = null;
            String value = selectionObj.optString("authenticatorAttachment");
            // A missing or empty attachment stays null instead of being passed to fromString.
            if (!TextUtils.isEmpty(value)) {
                attachment = Attachment.fromString(value);
            }

            Boolean requireResidentKey = null;
            // has() separates an absent flag, left null, from an explicit false.
            if (selectionObj.has("requireResidentKey")) {
                requireResidentKey = selectionObj.optBoolean("requireResidentKey");
            }

            // Unlike attachment, residentKey and userVerification always go through fromString,
            // which receives "" when they are missing.
            ResidentKeyRequirement residentKey = ResidentKeyRequirement.fromString(selectionObj.optString("residentKey"));

            UserVerificationRequirement userVerification = UserVerificationRequirement.fromString(selectionObj.optString("userVerification"));

            options.setAuthenticatorSelection(new AuthenticatorSelection(attachment, residentKey, requireResidentKey, userVerification));
        }

        // An absent or empty excludeCredentials sets a null list, not an empty one.
        List<PublicKeyCredentialDescriptor> excludeCredentials = parseCredentialList(challengeObj.optJSONArray("excludeCredentials"));
        options.setExcludeList(excludeCredentials);

        String value = challengeObj.optString("attestation");
        if (!TextUtils.isEmpty(value)) {
            options.setAttestation(AttestationConveyancePreference.fromString(value));
        }

        return options;
    }

    /**
     * getString throws JSONException when "rpId" is missing, so such a request fails after the
     * base options are already filled.
     */
    public static PublicKeyCredentialRequestOptions parseRequestOptions(JSONObject challengeObj) throws JSONException, Fido2Exception {
        PublicKeyCredentialRequestOptions pkOptions = new PublicKeyCredentialRequestOptions();
        parseBaseOptions(pkOptions, challengeObj);

        pkOptions.setRpId(challengeObj.getString("rpId"));

        // This is null when allowCredentials is absent or empty.
        List<PublicKeyCredentialDescriptor> allowCredentials = parseCredentialList(challengeObj.optJSONArray("allowCredentials"));
        pkOptions.setAllowCredentials(allowCredentials);

        return pkOptions;
    }

    /**
     * Fills the fields both option kinds share, and does nothing when either argument is null.
     */
    public static void parseBaseOptions(PublicKeyCredentialOptions options, JSONObject challengeObj) throws Fido2Exception {
        if (options == null || challengeObj == null) {
            return;
        }

        //Get Challenge
        String value = challengeObj.optString("challenge");
        // A missing or empty challenge leaves the challenge unset; malformed base64 throws
        // IllegalArgumentException from the decoder.
        if (!TextUtils.isEmpty(value)) {
            options.setChallenge(ByteUtils.decodeBase64(value));
        }

        //Get Extensions
        JSONObject extensionsObj = challengeObj.optJSONObject("extensions");
        if (extensionsObj != null) {
            Map<String, Object> extensions = new HashMap<>();
            Iterator<String> keys = extensionsObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // JSON null and unsupported values come back null and are skipped with a warning,
                // so one bad extension doesn't lose the others.
                Object val = parseExtension(key, extensionsObj.opt(key));
                if (val == null) {
                    Fido2Utils.logWarn("ServerDataParse", "extensions parse failed,key=" + key);
                } else {
                    extensions.put(key, val);
                }
            }

            // The map is set even when every entry was skipped, leaving it empty.
            options.setExtensions(extensions);
        }

        //Get Timeout
        int timeout = challengeObj.optInt("timeout");
        // Converts milliseconds to whole seconds, truncating but at least one: 1500 gives 1.0 and
        // 999 gives 1.0. A missing, non-numeric or non-positive value leaves the timeout unset.
        if (timeout > 0) {
            options.setTimeoutSeconds((double) Math.max(1, TimeUnit.MILLISECONDS.toSeconds(timeout)));
        }
    }

    public static List<PublicKeyCredentialDescriptor> parseCredentialList(JSONArray credentialsJson) throws Fido2Exception, JSONException {
        // Returns null, not an empty list, for an absent or empty array. Every element must be an
        // object, or getJSONObject throws.
        if (credentialsJson == null || credentialsJson.length() == 0) {
            return null;
        }

        List<PublicKeyCredentialDescriptor> credentialList = new ArrayList<>();
        for (int i = 0; i < credentialsJson.length(); i++) {
            JSONObject obj = credentialsJson.getJSONObject(i);
            String id = obj.optString("id");

            List<AuthenticatorTransport> transports = null;
            JSONArray transportsJson = obj.optJSONArray("transports");
            // Empty transport strings are skipped, so ["", "usb"] gives one transport and [""]
            // gives an empty list. A missing or empty array gives null.
            if (transportsJson != null && transportsJson.length() > 0) {
                transports = new ArrayList<>();

                for (int j = 0; j < transportsJson.length(); j++) {
                    String v = transportsJson.optString(j);
                    if (!TextUtils.isEmpty(v)) {
                        transports.add(AuthenticatorTransport.decode(v));
                    }
                }
            }
            // The descriptor's type is always public-key, whatever the JSON says.
            credentialList.add(new PublicKeyCredentialDescriptor(ByteUtils.decodeBase64(id), PublicKeyCredentialType.PUBLIC_KEY, transports));
        }

        return credentialList;
    }

    /**
     * Returns scalars unchanged and arrays as lists with unsupported elements removed. A JSON
     * object is accepted only under the "devicePubKey" key; anything else, including JSON null and
     * other objects, gives null. The key is passed down unchanged, so "devicePubKey": [{...}]
     * becomes a list of device public key extensions.
     */
    public static Object parseExtension(String key, Object value) throws Fido2Exception {
        if ((value instanceof String)
                || (value instanceof Boolean)
                || (value instanceof Integer)
                || (value instanceof Long)
                || (value instanceof Short)
                || (value instanceof Double)
                || (value instanceof Byte)
                || (value instanceof Character)) {
            return value;
        }

        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                Object obj = parseExtension(key, ((JSONArray) value).opt(i));
                // Dropping null results keeps unsupported elements out of the list, but shifts the
                // indices of later ones.
                if (obj != null) {
                    list.add(obj);
                }
            }
            return list;
        }

        if (value instanceof JSONObject) {
            if ("devicePubKey".equals(key)) {
                JSONObject dpk = (JSONObject) value;
                // A missing "attestation" reaches fromString as "".
                AttestationConveyancePreference attestation = AttestationConveyancePreference.fromString(dpk.optString("attestation"));

                String[] attestationFormats = null;
                JSONArray attestationFormatsJson = dpk.optJSONArray("attestationFormats");
                // Absent formats leave the array null. Slots whose element isn't a string stay
                // null, so ["packed", 5] gives {"packed", null}.
                if (attestationFormatsJson != null) {
                    attestationFormats = new String[attestationFormatsJson.length()];
                    for (int i = 0; i < attestationFormatsJson.length(); i++) {
                        Object lValue = parseExtension(key, attestationFormatsJson.opt(i));
                        if (lValue instanceof String) {
                            attestationFormats[i] = (String) lValue;
                        }
                    }
                }

                return new ExtensionsDevicePublicKey(attestation, attestationFormats);
            }
        }

        return null;
    }
}
