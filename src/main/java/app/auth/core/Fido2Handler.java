/*
 * Turns a WebAuthn-style JSON request into FIDO2 registration or authentication options, starts
 * the platform FIDO2 flow, and converts its result back into JSON for the inherited helper. The
 * inherited activity is attached first through attachActivity, which also creates the Fido2Client.
 * startRegistration or startAuthentication then parses the request, builds options, and asks the
 * client for an intent. That intent is launched with request code 0 or 1. onActivityResult later
 * receives the result under the same code and either serializes the credential or passes the
 * status to handleFailure, which maps it to an error code.
 */
package app.auth.core;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.huawei.hms.support.api.fido.fido2.Algorithm;
import com.huawei.hms.support.api.fido.fido2.Attachment;
import com.huawei.hms.support.api.fido.fido2.AttestationConveyancePreference;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorAssertionResponse;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorAttestationResponse;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorMetadata;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorSelectionCriteria;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorTransport;
import com.huawei.hms.support.api.fido.fido2.Fido2;
import com.huawei.hms.support.api.fido.fido2.Fido2AuthenticationRequest;
import com.huawei.hms.support.api.fido.fido2.Fido2AuthenticationResponse;
import com.huawei.hms.support.api.fido.fido2.Fido2Client;
import com.huawei.hms.support.api.fido.fido2.Fido2Extension;
import com.huawei.hms.support.api.fido.fido2.Fido2Intent;
import com.huawei.hms.support.api.fido.fido2.Fido2IntentCallback;
import com.huawei.hms.support.api.fido.fido2.Fido2RegistrationRequest;
import com.huawei.hms.support.api.fido.fido2.Fido2RegistrationResponse;
import com.huawei.hms.support.api.fido.fido2.Fido2Response;
import com.huawei.hms.support.api.fido.fido2.NativeFido2AuthenticationOptions;
import com.huawei.hms.support.api.fido.fido2.NativeFido2RegistrationOptions;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialCreationOptions;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialDescriptor;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialParameters;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialRequestOptions;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialRpEntity;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialType;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialUserEntity;
import com.huawei.hms.support.api.fido.fido2.UserVerificationRequirement;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fido2Handler extends AuthnHandler {

    /**
     * Null until attachActivity runs. While it is null, both start methods return false and
     * isAvailable reports false.
     */
    public Fido2Client fido2Client = null;

    /**
     * Each section of the request is parsed in its own try block, so a missing or malformed
     * optional part is printed and left unset rather than cancelling the whole registration.
     * Returns true once the intent request has been issued; the outcome arrives later through the
     * callback or onActivityResult.
     */
    @Override
    public boolean startRegistration(String requestJson) {
        if (fido2Client == null) {
            return false;
        }
        if (!fido2Client.isSupported()) {
            return false;
        }
        PublicKeyCredentialCreationOptions.Builder builder = new PublicKeyCredentialCreationOptions.Builder();
        PublicKeyCredentialCreationOptions options = null;
        try {
            // If the request string is not a JSON object, the outer catch leaves options null and
            // the method returns false.
            JSONObject jsonArgs = new JSONObject(requestJson);
            // The rp and user entries share this try, so a failure in the rp part also leaves the
            // user unset.
            try {
                // Use Rp.
                JSONObject rpObject = jsonArgs.getJSONObject("");
                // The value is discarded, but getString throws when the key is absent, so a
                // missing name skips both the rp and user setup.
                rpObject.getString("name");
                String rpIdprop = rpObject.getString("");
                PublicKeyCredentialRpEntity rpEntity = new PublicKeyCredentialRpEntity(rpIdprop,rpIdprop , null);

                builder.setRp(rpEntity);

                JSONObject userObject = jsonArgs.getJSONObject("user");
                String userID = userObject.getString("");

                try {
                    // The same user id string is kept as text and also passed as its UTF-8 bytes.
                    byte[] bytes = userID.getBytes("UTF-8");
                    PublicKeyCredentialUserEntity user = new PublicKeyCredentialUserEntity(userID, bytes);
                    builder.setUser(user);
                } catch (UnsupportedEncodingException e) {
                    Log.e("MainActivity", e.getMessage(), e);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try{
                // A missing challenge is only printed, and the builder is left without a
                // challenge.
                String challenge = jsonArgs.getString("challenge");
                builder.setChallenge(ByteArrayCodec.decodeBase64(challenge));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                //Use PubKeyCredParam
                JSONArray pubKeyCredParamArray = jsonArgs.getJSONArray("pubKeyCredParams");
                List<PublicKeyCredentialParameters> pubKeyCredParamList = new ArrayList<>();
                for (int i = 0; i < pubKeyCredParamArray.length(); i++) {
                    int id = pubKeyCredParamArray.getJSONObject(i).getInt("");
                    // An algorithm code that fromCode rejects is logged and skipped, so the list
                    // holds only recognized codes and may end up empty.
                    try {
                        Algorithm.fromCode(id);
                        PublicKeyCredentialParameters pubKeyCredParam = new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, Algorithm.fromCode(id));
                        pubKeyCredParamList.add(pubKeyCredParam);
                    } catch (Exception e) {
                        Log.e("", e.getMessage(), e);
                    }
                }

                builder.setPubKeyCredParams(pubKeyCredParamList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // When excludeCredentials is absent, getJSONArray throws and no exclude list is
                // set at all, which differs from setting an empty one.
                JSONArray excludeCredArray  = jsonArgs.getJSONArray("excludeCredentials");
                List<PublicKeyCredentialDescriptor> excludeList = new ArrayList<>();
                for (int i = 0; i < excludeCredArray.length(); i++) {
                    JSONObject excludeCredObj = excludeCredArray.getJSONObject(i);

                    //transports 非必须
                    List<AuthenticatorTransport> transports = new ArrayList<>();
                    // Transports are optional. Unknown transport names are logged and dropped one
                    // at a time, and the remaining names are still used.
                    if (excludeCredObj.has("transports")) {
                        JSONArray transportsArray = excludeCredObj.getJSONArray("transports");
                        if(transportsArray != null){
                            for (int x = 0; x < transportsArray.length(); x++) {
                                String str = transportsArray.getString(x);
                                try {
                                    transports.add(AuthenticatorTransport.fromValue(str));
                                } catch (Exception e) {
                                    Log.e("", e.getMessage(), e);
                                }
                            }
                        }
                    }

                    //ID
                    try {
                        byte[] rawId = ByteArrayCodec.decodeBase64(excludeCredObj.getString(""));
                        // An entry whose decoded id is null or zero-length is silently left out of
                        // the exclude list.
                        if (rawId != null && rawId.length != 0) {
                            PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY, rawId, transports);
                            excludeList.add(descriptor);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                builder.setExcludeList(excludeList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Kept outside the selection block because the extensions step below checks it to
            // decide whether platform extensions are added.
            Attachment attachment = null;
            JSONObject authSelObj = null;
            if (jsonArgs.has("authenticatorSelection")) {
                authSelObj = jsonArgs.getJSONObject("authenticatorSelection");
            }
            if (authSelObj != null) {
                try {
                    // A missing or unknown attachment is only logged. The criteria are still
                    // built, with a null attachment.
                    attachment = Attachment.fromValue(authSelObj.getString("authenticatorAttachment"));
                } catch (Exception e) {
                    Log.e("", e.getMessage(), e);
                }

                // Defaults to false when the key is absent. getBoolean on a non-boolean value
                // throws here outside any inner try, which drops the whole request.
                Boolean requireResidentKeyBoo = false;
                if (authSelObj.has("requireResidentKey")) {
                    requireResidentKeyBoo = authSelObj.getBoolean("requireResidentKey");
                }
                UserVerificationRequirement userVerificationRequirement = null;
                if (authSelObj.has("userVerification")) {
                    userVerificationRequirement = UserVerificationRequirement.fromValue(authSelObj.getString("userVerification"));
                }

                AuthenticatorSelectionCriteria as = new AuthenticatorSelectionCriteria(attachment, requireResidentKeyBoo, userVerificationRequirement);
                builder.setAuthenticatorSelection(as);
            }

            try {
                // Only a non-empty value is converted. An unknown value is logged and leaves the
                // attestation preference unset.
                String attestation = jsonArgs.getString("attestation");
                if (attestation != null&&!attestation.isEmpty()) {
                    try {
                        builder.setAttestation(AttestationConveyancePreference.fromValue(attestation));
                    } catch (Exception e) {
                        Log.e("", e.getMessage(), e);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                HashMap<String, Object> extensions = new HashMap<>();
                // Without an extensions object this throws, so neither the request's own
                // extensions nor the platform ones are set.
                JSONObject extensionsJson = jsonArgs.getJSONObject("extensions");

                Iterator<String> iterator = extensionsJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    extensions.put(key, extensionsJson.get(key));
                }
                // Platform authenticator extensions are merged only when the selection explicitly
                // asks for a platform attachment. They go into the same map, so they overwrite
                // request keys with the same name.
                if (attachment != null && Attachment.PLATFORM.equals(attachment)) {
                    addPlatformExtensions(fido2Client, extensions);
                }

                builder.setExtensions(extensions);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request timeout is in milliseconds and the builder takes seconds, truncated by
            // integer division: 60000 gives 60 and 1500 gives 1.
            Long timeout = 60000L;
            try {
                timeout = jsonArgs.has("timeout") ? jsonArgs.getLong("timeout") : timeout;
                builder.setTimeoutSeconds(timeout / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            options = builder.build();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached with null only when the outer parse failed.
        if (options == null) {
            return false;
        }
        NativeFido2RegistrationOptions nativeOptions = NativeFido2RegistrationOptions.DEFAULT_OPTIONS;
        Fido2RegistrationRequest request = new Fido2RegistrationRequest(options, null);
        // Asynchronous: onSuccess launches the FIDO2 UI, while onFailure reports the error
        // directly without going through onActivityResult.
        fido2Client.getRegistrationIntent(request, nativeOptions, new Fido2IntentCallback() {
            @Override
            public void onSuccess(Fido2Intent fido2Intent) {

                    // Request code 0 is the value onActivityResult uses to route the result to the
                    // registration branch.
                    fido2Intent.launchFido2Activity(activity, 0);

            }

            @Override
            public void onFailure(int errorCode, CharSequence errMsg) {
                Log.e("" , "errorCode: " + errorCode + ", errorMsg: " + String.valueOf(errMsg));
                String message = String.valueOf(errMsg);
                if (helper != null) {
                    // The "create" state selects the registration set of error mappings.
                    // handleFailure uses the same state for failures reported after the UI runs.
                    String code = Fido2ErrorMap.lookupError("create", errorCode);
                    helper.reportFailure("", code, message);
                }
            }
        });
        return true;

    }

    /**
     * Unlike registration, rpId, challenge and allowCredentials share one try block with a catch
     * for any exception. A missing rpId or challenge, or a malformed credential entry, therefore
     * drops the whole request and returns false.
     */
    @Override
    public boolean startAuthentication(String requestJson) {

        if (fido2Client == null) {
            return false;
        }
        if (!fido2Client.isSupported()) {
            return false;
        }
        PublicKeyCredentialRequestOptions.Builder builder = new PublicKeyCredentialRequestOptions.Builder();
        PublicKeyCredentialRequestOptions options = null;
        try {
            String rpId;
            String challenge;
            JSONObject challengeObj = new JSONObject(requestJson);

            rpId = challengeObj.getString("");
            builder.setRpId(rpId);

            challenge = challengeObj.getString("challenge");
            builder.setChallenge(ByteArrayCodec.decodeBase64(challenge));
            // When allowCredentials is absent, no allow list is set at all.
            if (challengeObj.has("allowCredentials")) {

            JSONArray allowCredArray = challengeObj.getJSONArray("allowCredentials");
            List<PublicKeyCredentialDescriptor> allowList = new ArrayList<>();
            for (int i = 0; i < allowCredArray.length(); i++) {
                String id;
                JSONObject allowCredObj = allowCredArray.getJSONObject(i);
                id = allowCredObj.getString("");
                allowCredObj.getString("type");

                String rawId = null;
                // The JSON id is converted to bytes, re-encoded as unpadded, unwrapped URL-safe
                // Base64, and decoded again when the descriptor is built. An id that jsonToBytes
                // cannot convert leaves rawId null, and that entry is skipped.
                if (ByteArrayCodec.jsonToBytes(id) != null) {
                    rawId = Base64.encodeToString(ByteArrayCodec.jsonToBytes(id), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING);
                    Log.i("", rawId + "");
                }
                //transports 非必须
                List<AuthenticatorTransport> transports = new ArrayList<>();
                if (allowCredObj.has("transports")) {
                    JSONArray transportsArray = allowCredObj.getJSONArray("transports");
                    for (int x = 0; x < transportsArray.length(); x++) {
                        try {
                            String str = transportsArray.getString(x);
                            transports.add(AuthenticatorTransport.fromValue(str));
                        } catch (Exception e) {
                            Log.e("", e.getMessage(), e);
                        }
                    }
                }
                if (rawId != null && !rawId.isEmpty()) {
                    PublicKeyCredentialDescriptor descriptor = new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY, ByteArrayCodec.decodeBase64(rawId), transports);
                    allowList.add(descriptor);
                }
            }
                builder.setAllowList(allowList);
            }
            try {
                // Extensions are optional here. A malformed extensions value is printed, and the
                // request continues without it.
                if (challengeObj.has("extensions")) {
                    HashMap<String, Object> extensions = new HashMap<>();
                    JSONObject extensionsJson = challengeObj.getJSONObject("extensions");

                    Iterator<String> iterator = extensionsJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        extensions.put(key, extensionsJson.get(key));
                    }

                    // Unlike registration, platform extensions are added whenever the request has
                    // an extensions object, whatever the attachment.
                    addPlatformExtensions(fido2Client, extensions);
                    builder.setExtensions(extensions);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Long timeout = 60000L;
            // Same millisecond-to-second truncation as in registration, for example 30000 gives
            // 30. A non-numeric timeout throws and lands in the catch.
            timeout = challengeObj.has("timeout") ? challengeObj.getLong("timeout") : timeout;
            builder.setTimeoutSeconds(timeout / 1000);
            options = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (options == null) {
            Log.i("", " something must be wrong. ");
            return false;
        }
        NativeFido2AuthenticationOptions nativeOptions = NativeFido2AuthenticationOptions.DEFAULT_OPTIONS;
        Fido2AuthenticationRequest request = new Fido2AuthenticationRequest(options, null);
        fido2Client.getAuthenticationIntent(request, nativeOptions, new Fido2IntentCallback() {
            @Override
            public void onSuccess(Fido2Intent fido2Intent) {
                if ( activity != null) {
                    // Request code 1 routes the result to the authentication branch of
                    // onActivityResult.
                    fido2Intent.launchFido2Activity(activity, 1);
                }
            }

            @Override
            public void onFailure(int errorCode, CharSequence errMsg) {
                Log.e("" , "errorCode: " + errorCode + ", errorMsg: " + String.valueOf(errMsg));
                String message = String.valueOf(errMsg);
                if (helper != null) {
                    // The "get" state selects the authentication set of error mappings.
                    String code = Fido2ErrorMap.lookupError("get", errorCode);
                    helper.reportFailure("", code, message);
                }
            }
        });

        return true;
    }

    /**
     * Must run before either start method. Both the client and the activity used to launch the
     * FIDO2 UI come from this call.
     */
    @Override
    public void attachActivity(AuthnWebViewActivity activity) {
        fido2Client = Fido2.getFido2Client(activity);
        this.activity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cases match the request codes passed to launchFido2Activity: 0 for registration, 1
        // for authentication. Any other code is ignored.
        switch (requestCode) {
            case 0:
                Fido2RegistrationResponse registrationResponse = fido2Client.getFido2RegistrationResponse(data);
                if (!registrationResponse.isSuccess()) {
                    // A failed response is reported with its status mapped under "create". A
                    // successful response with a null attestation reports nothing.
                    handleFailure("create", registrationResponse);
                } else {
                    AuthenticatorAttestationResponse authResponse = registrationResponse.getAuthenticatorAttestationResponse();
                    if (authResponse != null) {
                        // Every binary field is encoded as URL-safe Base64 with no padding and no
                        // line breaks, so the output has no trailing '=' and no newlines.
                        String attestationObject = Base64.encodeToString(authResponse.getAttestationObject(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING);
                        String clientDataJSON = Base64.encodeToString(authResponse.getClientDataJson(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING);
                        String id = Base64.encodeToString(authResponse.getCredentialId(),Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING);

                        JSONObject js = null;
                        try {
                            js = new JSONObject();
                            // The id and rawId entries carry the same encoded credential id.
                            js.put("", id);
                            js.put("rawId", id);
                            js.put("type", "public-key");

                            JSONObject authenticatorAttestationResponseJSON = new JSONObject();
                            authenticatorAttestationResponseJSON.put("attestationObject",attestationObject);
                            authenticatorAttestationResponseJSON.put("clientDataJSON",clientDataJSON);
                            js.put("response", authenticatorAttestationResponseJSON);
                            // Without a helper, the built JSON is discarded.
                            if(helper != null)
                                helper.register(js.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 1:
                Fido2AuthenticationResponse authenticationResponse = fido2Client.getFido2AuthenticationResponse(data);
                if (!authenticationResponse.isSuccess()) {
                    // Failure statuses go through handleFailure with the "get" state.
                    handleFailure("get", authenticationResponse);
                } else {
                    try {
                        JSONObject js = new JSONObject();
                        AuthenticatorAssertionResponse authResponse = authenticationResponse.getAuthenticatorAssertionResponse();

                        // Here the credential id is encoded twice, once for the id entry and once
                        // for rawId, giving the same string.
                        js.put("", Base64.encodeToString(authResponse.getCredentialId(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING));
                        js.put("rawId", Base64.encodeToString(authResponse.getCredentialId(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING));
                        js.put("type", "public-key");

                        JSONObject jsonObjResponse = new JSONObject();
                        jsonObjResponse.put("authenticatorData", Base64.encodeToString(authResponse.getAuthenticatorData(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING));
                        jsonObjResponse.put("clientDataJSON", Base64.encodeToString(authResponse.getClientDataJson(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING));
                        jsonObjResponse.put("signature", Base64.encodeToString(authResponse.getSignature(),Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING));

                        js.put("response", jsonObjResponse);


                        if(helper != null)
                            helper.auth(js.toString());

                    }   catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * The FIDO2 status takes precedence over the CTAP status. For example, a FIDO2 status of 0
     * with a CTAP status of 5 reports 5 with the CTAP message. When both are 0, -1 and an empty
     * message are passed to the error lookup.
     */
    public void handleFailure(String state, Fido2Response response) {
        String message="";
        int fido2Status = -1;
        if (response.getFido2Status() != 0) {
            fido2Status = response.getFido2Status();
            message = response.getFido2StatusMessage();
        } else if (response.getCtapStatus() != 0) {
            fido2Status = response.getCtapStatus();
            message = response.getCtapStatusMessage();
        }
        // The status is read before this check, but nothing is reported without a helper.
        if(helper == null)
            return;
        String code = Fido2ErrorMap.lookupError(state, fido2Status);
        helper.reportFailure("", code, message);
    }

    /**
     * Adds entries to the caller's map in place. Flags are added for the UVI and CIBBE extensions
     * that a qualifying platform authenticator lists. The AAGUIDs of every authenticator that
     * supports user-verification method 2 are also collected.
     */
    public static void addPlatformExtensions(Fido2Client fido2Client, HashMap<String, Object> extensions) {
        // With no platform authenticators, the map is left untouched, including the AAGUID list
        // entry below.
        if (!fido2Client.hasPlatformAuthenticators()) {
            return;
        }
        List<Object> aaguids = new ArrayList<>();
        for (AuthenticatorMetadata platformAuthnMeta : fido2Client.getPlatformAuthenticators()) {
            // Authenticators that support only method 16 are logged and contribute neither an
            // AAGUID nor an extension flag.
            if (platformAuthnMeta.isSupportedUvm(2)) {
                aaguids.add(platformAuthnMeta.getAaguid());
                if (platformAuthnMeta.getExtensions().contains(Fido2Extension.W3C_WEBAUTHN_UVI.getIdentifier())) {
                    extensions.put(Fido2Extension.W3C_WEBAUTHN_UVI.getIdentifier(), true);
                }
                if (platformAuthnMeta.getExtensions().contains(Fido2Extension.HMS_R_PA_CIBBE_01.getIdentifier())) {
                    extensions.put(Fido2Extension.HMS_R_PA_CIBBE_01.getIdentifier(), true);
                }
            } else if (platformAuthnMeta.isSupportedUvm(16)) {
                // 3D face user verification method
                Log.i("MainActivity", "Lock screen 3D face authenticator");
            }
        }
        // Set after the loop whenever any platform authenticator exists, so the list can be empty
        // if none supported method 2.
        extensions.put(Fido2Extension.HMS_RA_C_PACL_01.getIdentifier(), aaguids);
    }

    @Override
    public boolean isAvailable(){
        if(fido2Client != null)
            return fido2Client.isSupported();
        else
            return false;
    }

}
