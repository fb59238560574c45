/*
 * Adapts WebAuthn-style request JSON into Fido2Sdk requests and reports the outcome through the
 * inherited helper. attachActivity starts an asynchronous check for platform passkey support and
 * stores the activity; isAvailable reads the flag that check sets, so it is false until the
 * callback has reported support. attachActivity must run before either start method, because both
 * pass the activity field to Fido2Sdk.execute. Each start method returns as soon as the request is
 * handed off. A success result is reshaped into JSON with id, rawId, type and response and passed
 * to helper.auth or helper.register. A failure is mapped through Fido2ErrorMap and sent to
 * helper.reportFailure tagged "get" or "create".
 */
package app.auth.core;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Request;
import com.normelia.fido2sdk.Fido2Response;
import com.normelia.fido2sdk.Fido2Sdk;
import com.normelia.fido2sdk.parameter.Algorithm;
import com.normelia.fido2sdk.parameter.Attachment;
import com.normelia.fido2sdk.parameter.AttestationConveyancePreference;
import com.normelia.fido2sdk.parameter.AuthenticatorSelection;
import com.normelia.fido2sdk.parameter.AuthenticatorTransport;
import com.normelia.fido2sdk.parameter.PubKeyCredParams;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialType;
import com.normelia.fido2sdk.parameter.ResidentKeyRequirement;
import com.normelia.fido2sdk.parameter.Rp;
import com.normelia.fido2sdk.parameter.User;
import com.normelia.fido2sdk.parameter.UserVerificationRequirement;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles passkey registration and authentication requests through the OPPO Fido2Sdk.
 */
public class OppoFido2Handler extends AuthnHandler {
    /**
     * Written from the SDK callback and only ever set to true, never back to false, so once any
     * check reports support it stays true for this handler.
     */
    public boolean capacityAvailable = false;

    @Override
    public void attachActivity(AuthnWebViewActivity activity) {
        // The result arrives through the lambda at a later point; the activity field is assigned
        // right after this call, without waiting for it.
        Fido2Sdk.getInstance().isAuthenticatorCapacityAvailable(activity,
                Fido2Sdk.AuthenticatorCapacity.PLATFORM_PASSKEY,
                available -> {
                    if (available) {
                        capacityAvailable = true;
                    }
                });
        this.activity = activity;
    }

    /**
     * Starts a passkey authentication from the given request JSON.
     */
    @Override
    public boolean startAuthentication(String requestJson) {
        Log.d("OPPOFido2", "executeFido2SdkAuth");
        Fido2Request.Authentication requestBuilder = new Fido2Request.Authentication();
        try {
            JSONObject req = new JSONObject(requestJson);
            // rpId and challenge are required: getString throws JSONException on a missing key,
            // which the outer catch turns into a false return.
            requestBuilder.setRpId(req.getString("rpId"));

            byte[] challenge = ByteArrayCodec.decodeBase64(req.getString("challenge"));
            requestBuilder.setChallenge(challenge);

            // allowCredentials is optional; without it no allow list is set on the builder.
            if(req.has("allowCredentials")) {
                JSONArray allowCredentials = req.getJSONArray("allowCredentials");
                ArrayList<PublicKeyCredentialDescriptor> SDKCredentials = new ArrayList<>();
                for(int i = 0; i < allowCredentials.length(); i++) {
                    JSONObject credential = allowCredentials.getJSONObject(i);

                    String sdkStyleId = null;
                    // Each entry must have both id and type; if either is missing, the whole
                    // request fails rather than just that entry.
                    String idStr = credential.getString("id");
                    String type = credential.getString("type");

                    // The id is converted by jsonToBytes, re-encoded as URL-safe base64 with no
                    // padding or line wrap, and decoded back to bytes when the descriptor is
                    // built. An entry whose id jsonToBytes cannot convert is dropped instead of
                    // failing the request.
                    if (ByteArrayCodec.jsonToBytes(idStr) != null) {
                        byte[] id = ByteArrayCodec.jsonToBytes(idStr);
                        sdkStyleId = Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        Log.i("OPPOFido2", "get array for convert2json , base64=" + sdkStyleId);
                    }

                    // An unrecognised transport string is logged and skipped, so one bad value
                    // does not drop the whole credential.
                    ArrayList<AuthenticatorTransport> tList = new ArrayList<>();
                    if(credential.has("transports")) {
                        JSONArray arrayT = credential.getJSONArray("transports");
                        for (int j = 0; j < arrayT.length(); j++) {
                            try {
                                AuthenticatorTransport authT = AuthenticatorTransport.decode(arrayT.getString(j));
                                tList.add(authT);
                            } catch (Exception e) {
                                Log.e("OPPOFido2", e.getMessage(), e);
                            }
                        }
                    }

                    if (sdkStyleId != null && !sdkStyleId.isEmpty()) {
                        PublicKeyCredentialDescriptor SDKCredential = new PublicKeyCredentialDescriptor(
                                ByteArrayCodec.decodeBase64(sdkStyleId),
                                PublicKeyCredentialType.PUBLIC_KEY,
                                tList);
                        SDKCredentials.add(SDKCredential);
                    }
                }
                // The list is still set when it is empty, whether the input array was empty or
                // every entry was dropped.
                requestBuilder.setAllowCredentials(SDKCredentials);
            }

            // Extensions
            try {
                // Values are copied as the JSON library returns them, so a nested object stays a
                // JSONObject. If reading fails partway, setExtensions is never called and the
                // request goes ahead without extensions.
                if (req.has("extensions")) {
                    HashMap<String, Object> extMap = new HashMap<String, Object>();
                    JSONObject ext = req.getJSONObject("extensions");

                    Iterator<String> keys = ext.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        Object v = ext.get(k);
                        extMap.put(k, v);
                    }
                    requestBuilder.setExtensions(extMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Used only when the key is absent. The value is in milliseconds and is passed to
            // setTimeoutSeconds in seconds, e.g. a request timeout of 30000 is passed as 30. A
            // non-numeric timeout throws and makes this method return false.
            Double timeout = 60_000D;
            if (req.has("timeout")) {
                timeout = req.getDouble("timeout");
            }
            requestBuilder.setTimeoutSeconds(timeout / 1000);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // build runs outside the try block, so an exception from it is not caught here and reaches
        // the caller.
        Fido2Request request = requestBuilder.build();
        // A return of true means only that the request reached the SDK; the outcome comes later
        // through exactly one of these callbacks.
        Fido2Sdk.getInstance().execute(activity, request, new Fido2Callback<Fido2Response>() {
            @Override
            public void onFidoSuccess(Fido2Response result) {
                Log.d("OPPOFido2","onFidoSuccess");
                try {
                    result.getServerData();
                    JSONObject responseJ = new JSONObject();
                    // The credential id fills both id and rawId. The response string is parsed as
                    // a JSON object, so a response that is not valid JSON takes the catch branch.
                    responseJ.put("id",result.getCredentials().getId());
                    responseJ.put("rawId",result.getCredentials().getId());
                    responseJ.put("type",result.getCredentials().getType());
                    responseJ.put("response",
                            new JSONObject(result.getCredentials().getResponse()));
                    String sdkResultStr = responseJ.toString();

                    // With no helper set, the result is silently dropped.
                    if(helper != null){
                        helper.auth(sdkResultStr);
                    }
                } catch (JSONException e) {
                    Log.e("OPPOFido2","JSONException");
                    if(helper != null){
                        // Local JSON failures use the common-fido2 table with code -1, which keeps
                        // them apart from error codes raised by the SDK.
                        String code = Fido2ErrorMap.lookupError("common-fido2",-1);
                        helper.reportFailure("get", code, "JSONException");
                    }
                }
            }

            @Override
            public void onFidoFailed(int errorCode, String message) {
                Log.e("OPPOFido2", "onFidoFailed errorCode=" + errorCode + ",message=" + message);
                if(helper != null){
                    // SDK error codes are translated through the "oppo" table, and the SDK's
                    // message is passed on unchanged.
                    String code = Fido2ErrorMap.lookupError("oppo",errorCode);
                    helper.reportFailure("get",code, message);
                }
            }
        });
        return true;
    }

    /**
     * Left empty because results arrive through Fido2Callback rather than through activity
     * results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean isAvailable() {
        return capacityAvailable;
    }

    /**
     * Starts a passkey registration from the given request JSON.
     */
    @Override
    public boolean startRegistration(String requestJson) {
        Log.d("OPPOFido2", "executeFido2SdkReg");
        Fido2Request request;

        // Unlike authentication, most fields here sit in their own try blocks, so a missing or
        // malformed field is logged and skipped while the request still goes out. Only failures
        // outside those blocks return false: unparseable JSON, a non-object
        // authenticatorSelection, a non-boolean requireResidentKey, or a failing build.
        try{
            Fido2Request.Registration requestBuilder = new Fido2Request.Registration();
            JSONObject req = new JSONObject(requestJson);

            // rp and user share one try block, so a failure while reading rp also skips setting
            // the user.
            try {
                JSONObject rp = req.getJSONObject("rp");
                String name = rp.getString("name");
                String rpId = rp.getString("id");
                requestBuilder.setRp(new Rp(rpId, name));

                JSONObject user = req.getJSONObject("user");
                String uid = user.getString("id");
                String userName = user.getString("name");
                String displayName = user.getString("displayName");
                // The User constructor receives displayName before userName, which is the reverse
                // of the order in which they are read.
                requestBuilder.setUser(new User(ByteArrayCodec.decodeBase64(uid),
                        displayName, userName));
            } catch (JSONException je) {
                je.printStackTrace();
            }

            try {
                requestBuilder.setChallenge(
                        ByteArrayCodec.decodeBase64(req.getString("challenge")));
            } catch (JSONException je) {
                je.printStackTrace();
            }


            try {
                // A missing "alg" key throws out of the whole loop, leaving pubKeyCredParams
                // unset. An alg number that Algorithm.decode cannot map, or that makes it throw,
                // skips only that entry.
                JSONArray pks = req.getJSONArray("pubKeyCredParams");
                ArrayList<PubKeyCredParams> pkArray = new ArrayList<>();
                for (int i = 0; i < pks.length(); i++) {
                    JSONObject tmpJobj = pks.getJSONObject(i);
                    int algNum = tmpJobj.getInt("alg");

                    try {
                        if(Algorithm.decode(algNum) != null){
                            PubKeyCredParams pkCredObj = new PubKeyCredParams(Algorithm.decode(algNum),
                                    PublicKeyCredentialType.PUBLIC_KEY);
                            pkArray.add(pkCredObj);
                        }
                    } catch (Exception e) {
                        Log.e("OPPOFido2", e.getMessage(), e);
                    }
                }
                requestBuilder.setPubKeyCredParams(pkArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Without excludeCredentials the exclude list is not set at all. Within the list,
                // an entry whose id is missing, or decodes to null or zero bytes, is skipped.
                JSONArray excludes = req.getJSONArray("excludeCredentials");
                ArrayList<PublicKeyCredentialDescriptor> excludeList = new ArrayList<>();
                for (int i = 0; i < excludes.length(); i++) {
                    JSONObject ex = excludes.getJSONObject(i);
                    ArrayList<AuthenticatorTransport> list = new ArrayList<AuthenticatorTransport>();
                    if (ex.has("transports")) {
                        JSONArray arrayT = ex.getJSONArray("transports");
                        if(arrayT != null){
                            for (int j = 0; j < arrayT.length(); j++) {
                                String transport = arrayT.getString(j);
                                try {
                                    AuthenticatorTransport authT =
                                            AuthenticatorTransport.decode(transport);
                                    list.add(authT);
                                } catch (Exception e) {
                                    Log.e("OPPOFido2", e.getMessage(), e);
                                }
                            }
                        }
                    }
                    try {
                        byte[] id = ByteArrayCodec.decodeBase64(ex.getString("id"));
                        if (id != null && id.length != 0) {
                            PublicKeyCredentialDescriptor pds = new PublicKeyCredentialDescriptor(
                                    id,
                                    PublicKeyCredentialType.PUBLIC_KEY,
                                    list
                            );
                            excludeList.add(pds);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                requestBuilder.setExcludeList(excludeList);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            if (req.has("authenticatorSelection")) {
                JSONObject ast = req.getJSONObject("authenticatorSelection");
                if(ast != null) {
                    Attachment attach = null;
                    try {
                        // A missing "authenticatorAttachment" key or an unrecognised value leaves attach null.
                        String attachstr = ast.getString("authenticatorAttachment");
                        attach = Attachment.fromString(attachstr);
                    } catch (Exception e) {
                        Log.e("OPPOFido2", e.getMessage(), e);
                    }

                    // Defaults to false when the key is absent, matching the WebAuthn default.
                    Boolean requireResidentKey = false;
                    if (ast.has("requireResidentKey")) {
                        requireResidentKey = ast.getBoolean("requireResidentKey");
                    }

                    // A missing or unrecognised residentKey leaves rkr null; the exception is
                    // logged.
                    ResidentKeyRequirement rkr = null;
                    try {
                        String rkrstr = ast.getString("residentKey");
                        rkr = ResidentKeyRequirement.fromString(rkrstr);
                    } catch (Exception e) {
                        Log.e("OPPOFido2", e.getMessage(), e);
                    }

                    UserVerificationRequirement uvr = null;
                    if (ast.has("userVerification")) {
                        try {
                            uvr = UserVerificationRequirement.fromString(ast.getString("userVerification"));
                        } catch (Exception e) {
                            Log.e("OPPOFido2", e.getMessage(), e);
                        }
                    }

                    // Any of attach, rkr and uvr may be null here, one for each field that was
                    // absent or not recognised.
                    requestBuilder.setAuthenticatorSelection(new AuthenticatorSelection(
                            attach, rkr,
                            requireResidentKey, uvr
                    ));
                }
            }
            try {
                // A missing attestation key is caught and logged, and an empty string sets no
                // preference; in both cases the SDK's own default applies.
                String attestation = req.getString("attestation");
                if (!attestation.isEmpty()) {
                    try {
                        requestBuilder.setAttestation(AttestationConveyancePreference.fromString(attestation));
                    } catch (Exception e) {
                        Log.e("OPPOFido2", e.getMessage(), e);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                HashMap<String, Object> extMap = new HashMap<String, Object>();
                // Read without a has check, unlike authentication, so an absent key logs a stack
                // trace; either way no extensions are set.
                JSONObject ext = req.getJSONObject("extensions");

                Iterator<String> keys = ext.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    Object v = ext.get(k);
                    extMap.put(k, v);
                }
                requestBuilder.setExtensions(extMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Uses the same millisecond-to-second conversion as authentication, e.g. 60000
                // becomes 60. Here a non-numeric timeout is caught locally and leaves the timeout
                // unset instead of failing the request.
                Double timeout = 60_000D;
                if (req.has("timeout")) {
                    timeout = req.getDouble("timeout");
                }
                requestBuilder.setTimeoutSeconds(timeout / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // build sits inside the outer try, so a build failure returns false here rather than
            // propagating as it does in authentication.
            request = requestBuilder.build();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        // Reports results in the same JSON shape as authentication, but success goes to
        // helper.register and failures are tagged "create".
        Fido2Sdk.getInstance().execute(activity,request, new Fido2Callback<Fido2Response>() {
            @Override
            public void onFidoSuccess(Fido2Response result) {
                Log.d("OPPOFido2","onFidoSuccess");
                try {
                    result.getServerData();
                    JSONObject responseJ = new JSONObject();
                    responseJ.put("id",result.getCredentials().getId());
                    responseJ.put("rawId",result.getCredentials().getId());
                    responseJ.put("type",result.getCredentials().getType());
                    responseJ.put("response",
                            new JSONObject(result.getCredentials().getResponse()));
                    String sdkResultStr = responseJ.toString();

                    if(helper != null){
                        helper.register(sdkResultStr);
                    }
                } catch (JSONException e) {
                    Log.e("OPPOFido2","JSONException");
                    if(helper != null){
                        String code = Fido2ErrorMap.lookupError("common-fido2",-1);
                        helper.reportFailure("create", code, "JSONException");
                    }
                }
            }

            @Override
            public void onFidoFailed(int errorCode, String message) {
                Log.e("OPPOFido2", "onFidoFailed errorCode=" + errorCode + ",message=" + message);
                if(helper != null){
                    String code = Fido2ErrorMap.lookupError("oppo",errorCode);
                    // The same "oppo" error table is used as for authentication; only the
                    // operation tag differs.
                    helper.reportFailure("create",code, message);
                }
            }
        });
        return true;
    }
}
