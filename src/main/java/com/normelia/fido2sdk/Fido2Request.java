/*
 * Turns either a server JSON string or a series of setter calls into a Fido2Request that holds a
 * RequestOptions object and an opaque serverData string. Each of the three nested builders
 * (Registration, Authentication, Update) owns one Fido2Request and one options object. Their
 * string constructors pass a lambda to parseServerData, which reads the top-level "options" object
 * and the "serverData" field, while the other constructors start without server data. Setters
 * change the builder's options in place, and build copies that reference into the request and
 * returns the same Fido2Request instance.
 */
package com.normelia.fido2sdk;

import com.normelia.fido2.sdk.ServerDataParser;
import com.normelia.fido2.sdk.Fido2Utils;
import com.normelia.fido2sdk.parameter.AttestationConveyancePreference;
import com.normelia.fido2sdk.parameter.AuthenticatorSelection;
import com.normelia.fido2sdk.parameter.PubKeyCredParams;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialCreationOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialRequestOptions;
import com.normelia.fido2sdk.parameter.RequestOptions;
import com.normelia.fido2sdk.parameter.Rp;
import com.normelia.fido2sdk.parameter.User;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fido2呼叫的參數類別
 */
public class Fido2Request {

    //serverData伺服器回傳的fido2選項及相關資料
    String serverData;
    //options伺服器回傳的fido2選項
    RequestOptions options;

    /**
     * Private, so instances come only from parseServerData or from the nested builders.
     */
    private Fido2Request() {}

    /**
     * Holds creation options after Registration, request options after Authentication, and either
     * kind after Update.
     */
    public RequestOptions getOptions() {
        return options;
    }

    /**
     * Filled from the JSON "serverData" field for string-built requests; stays null for requests
     * built with the no-argument or RequestOptions constructors.
     */
    public String getServerData() {
        return serverData;
    }


    /*
     * 解析本機端參數，透過IParseOptions，獲取相對應的參數物件。
     */
    private static Fido2Request parseServerData(String serverData, IParseOptions iParseOptions) throws Fido2Exception {
        // A null string is rejected through Fido2Utils.requireNonNull before any JSON parsing
        // starts.
        Fido2Utils.requireNonNull(serverData);
        Fido2Request request = new Fido2Request();
        try {
            JSONObject requestJSONObject = new JSONObject(serverData);
            // getJSONObject throws JSONException when "options" is missing or is not an object, so
            // an accepted string looks like {"options":{...},"serverData":"abc"}.
            JSONObject options = requestJSONObject.getJSONObject("options");

            // With a null parser request.options stays null; every caller in this class passes a
            // lambda.
            if (iParseOptions != null) {
                request.options = iParseOptions.parseOptions(options);
            }
            // optString does not fail on a missing field and returns an empty string instead.
            request.serverData = requestJSONObject.optString("serverData");
        }catch (JSONException jsonException){
            // Only JSONException is converted here, to ERROR_REQUEST_CONVERT (505). A
            // Fido2Exception thrown by the parser lambda passes through unchanged with its own
            // message.
            jsonException.printStackTrace();
            //本機端JSON解析錯誤
            throw new Fido2Exception(Fido2SdkStatus.ERROR_REQUEST_CONVERT.getCode(),jsonException.toString());
        }

        return request;
    }

    //解析本機端參數
    private interface IParseOptions {
        /**
         * Each builder's lambda implements this to check which kind of options the JSON holds and
         * to build the typed object; throwing Fido2Exception rejects the wrong kind.
         */
        RequestOptions parseOptions(JSONObject options) throws Fido2Exception, JSONException;
    }

    /**
     * Builder for creation options, filled either from server JSON or field by field through
     * chained setters.
     */
    public static class Registration {
        private Fido2Request mRequest = null;
        private PublicKeyCredentialCreationOptions options;

        /**
         * 處理本機端註冊參數。
         */
        public Registration(String serverData) throws Fido2Exception {
            // The presence of the "pubKeyCredParams" key is what marks the JSON as creation
            // options; without it the constructor throws rather than produce a request of the
            // wrong kind.
            this.mRequest = parseServerData(serverData, options -> {
                if(null == options || !options.has("pubKeyCredParams")) {
                    //不是註冊參數
                    throw new Fido2Exception("Registration parseServerData error,Dot CredentialCreationOptions");
                }
                return ServerDataParser.parseCreationOptions(options);
            });
            // The cast from the RequestOptions field lets the setters reach creation-specific
            // methods. From here on, the builder and the request share one options object.
            this.options = (PublicKeyCredentialCreationOptions)this.mRequest.options;
        }

        /**
         * 處理註冊參數。
         */
        public Registration() {
            // Building from scratch leaves serverData null, and every option starts at whatever
            // the PublicKeyCredentialCreationOptions constructor sets.
            this.mRequest = new Fido2Request();
            this.options = new PublicKeyCredentialCreationOptions();
        }

        /**
         * 設定attestation。
         *
         * @param attestationConveyancePreference attestation
         */
        public Registration setAttestation(AttestationConveyancePreference attestationConveyancePreference) {
            // Each setter does nothing when options is null and returns this for chaining, e.g.
            // new Registration().setRp(rp).setUser(user).build().
            if (this.options != null) {
                this.options.setAttestation(attestationConveyancePreference);
            }
            return this;
        }

        /**
         * 取得AuthenticatorSelection。
         *
         * @return AuthenticatorSelection
         */
        public AuthenticatorSelection getAuthenticatorSelection() {
            // Returns the options' own AuthenticatorSelection, so changes made to it show up in
            // the request; returns null when options is null.
            if (this.options != null) {
                return this.options.getAuthenticatorSelection();
            }
            return null;
        }

        /**
         * 設定AuthenticatorSelection。
         *
         * @param authenticatorSelection AuthenticatorSelection
         */
        public Registration setAuthenticatorSelection(AuthenticatorSelection authenticatorSelection) {
            if (this.options != null) {
                this.options.setAuthenticatorSelection(authenticatorSelection);
            }
            return this;
        }

        /**
         * 設定 challenge。
         *
         * @param challenge byte[] 伺服器產生的挑戰。
         *
         */
        public Registration setChallenge(byte[] challenge) {
            if (this.options != null) {
                this.options.setChallenge(challenge);
            }
            return this;
        }

        /**
         * 設定 excludeList。
         *
         * @param excludeList List 排除的憑證。
         */
        public Registration setExcludeList(List<PublicKeyCredentialDescriptor> excludeList) {
            if (this.options != null) {
                this.options.setExcludeList(excludeList);
            }
            return this;
        }

        /**
         * 設定 extensions。
         *
         * @param extensions Map 注冊擴充資訊
         */
        public Registration setExtensions(Map<String, Object> extensions) {
            if (this.options != null) {
                this.options.setExtensions(extensions);
            }
            return this;
        }

        /**
         * 設定 Hw Options。
         *
         * @param hwOptions Map Fido Server Options
         */
        public Registration setOptions(Map<String, Object> hwOptions) {
            // Stored as hwOptions on the options object, separate from the map given to
            // setExtensions.
            if (this.options != null) {
                this.options.setHwOptions(hwOptions);
            }
            return this;
        }

        /**
         * set origin.
         * @param origin origin
         */
        public Registration setOrigin(String origin){
            if(this.options != null) {
                this.options.setOrigin(origin);
            }
            return this;
        }

        /**
         * 設定 pubKeyCredParams。
         *
         * @param list List 安全金鑰演算法
         */
        public Registration setPubKeyCredParams(List<PubKeyCredParams> list) {
            if (this.options != null) {
                this.options.setPubKeyCredParams(list);
            }
            return this;

        }

        /**
         * 設定 RP。
         *
         * @param rp RP伺服器資訊
         */
        public Registration setRp(Rp rp) {
            if (this.options != null) {
                this.options.setRp(rp);
            }
            return this;
        }

        /**
         * 設定 timeoutSeconds。
         *
         * @param timeoutSeconds 時間限制(秒)。
         */
        public Registration setTimeoutSeconds(Double timeoutSeconds) {
            // The Double is passed through as given, including null.
            if (this.options != null) {
                this.options.setTimeoutSeconds(timeoutSeconds);
            }
            return this;
        }

        /**
         * 設定 User。
         *
         * @param user User 使用者驗證資訊
         */
        public Registration setUser(User user) {
            if (this.options != null) {
                this.options.setUser(user);
            }
            return this;
        }

        /**
         * 組合RegistrationRequest。
         */
        public Fido2Request build() {
            // build copies nothing: each call returns the same Fido2Request, which shares the
            // options object, so setters called after build still change the returned request.
            if (this.mRequest != null) {
                this.mRequest.options = this.options;
            }
            return this.mRequest;
        }
    }

    /**
     * Builder for request (authentication) options, with the same two ways of construction as
     * Registration.
     */
    public static class Authentication {
        private Fido2Request mRequest = null;
        private PublicKeyCredentialRequestOptions options;

        /**
         * 處理本機端認證參數。
         */
        public Authentication(String serverData) throws Fido2Exception {
            this.mRequest = parseServerData(serverData, options -> {
                // ServerDataParser.isPublicKeyRequest decides whether the JSON counts as request
                // options; anything else is rejected with Fido2Exception.
                if(!ServerDataParser.isPublicKeyRequest(options)){
                    //不是認證參數
                    throw new Fido2Exception("Authentication parseServerData error,Dot CredentialRequestOptions");
                }
                return ServerDataParser.parseRequestOptions(options);
            });
            // The cast to PublicKeyCredentialRequestOptions gives the setters typed access, and
            // the request keeps pointing at the same object.
            this.options = (PublicKeyCredentialRequestOptions)this.mRequest.options;
        }

        /**
         * 處理認證參數。
         */
        public Authentication() {
            // serverData stays null, and the options start at the
            // PublicKeyCredentialRequestOptions defaults.
            this.mRequest = new Fido2Request();
            this.options = new PublicKeyCredentialRequestOptions();
        }

        /**
         * 設定 allowCredentials。
         *
         * @param list List 允許使用的憑證
         */
        public Authentication setAllowCredentials(List<PublicKeyCredentialDescriptor> list) {
            if (this.options != null) {
                this.options.setAllowCredentials(list);
            }
            return this;
        }

        /**
         * 設定 challenge。
         *
         * @param challenge byte[] 伺服器產生的挑戰。
         *
         */
        public Authentication setChallenge(byte[] challenge) {
            if (this.options != null) {
                this.options.setChallenge(challenge);
            }
            return this;
        }

        /**
         * 設定 extensions。
         *
         * @param extensions Map 認證擴充資訊
         */
        public Authentication setExtensions(Map<String, Object> extensions) {
            if (this.options != null) {
                this.options.setExtensions(extensions);
            }
            return this;
        }

        /**
         * 設定 Hw Options。
         *
         * @param hwOptions Map Fido Server Options
         */
        public Authentication setOptions(Map<String, Object> hwOptions) {
            if (this.options != null) {
                this.options.setHwOptions(hwOptions);
            }
            return this;
        }

        /**
         * set origin.
         * @param origin origin
         */
        public Authentication setOrigin(String origin){
            if(this.options != null) {
                this.options.setOrigin(origin);
            }
            return this;
        }

        /**
         * 設定 rpId。
         *
         * @param rpId RP伺服器id
         */
        public Authentication setRpId(String rpId) {
            // Unlike Registration, which takes a whole Rp object, authentication sets only the
            // relying party id string.
            if (this.options != null) {
                this.options.setRpId(rpId);
            }
            return this;
        }

        /**
         * 設定 timeoutSeconds。
         *
         * @param timeoutSeconds 時間限制(秒)。
         */
        public Authentication setTimeoutSeconds(Double timeoutSeconds) {
            if (this.options != null) {
                this.options.setTimeoutSeconds(timeoutSeconds);
            }
            return this;
        }

        /**
         * 組合AuthenticationRequest。
         */
        public Fido2Request build() {
            if (this.mRequest != null) {
                this.mRequest.options = this.options;
            }
            return this.mRequest;
        }
    }



    /**
     * Wraps either kind of options without typed setters, taking them from JSON or from an
     * existing object.
     */
    public static class Update {
        private Fido2Request mRequest;
        private RequestOptions options;

        /**
         * 處理本機端更新選項資料。
         */
        public Update(String serverData) throws Fido2Exception {
            this.mRequest = parseServerData(serverData, options -> {
                // Request options are tried first, so JSON that passes isPublicKeyRequest and also
                // has "pubKeyCredParams" becomes request options.
                if (ServerDataParser.isPublicKeyRequest(options)) {
                    return ServerDataParser.parseRequestOptions(options);
                }
                if(null != options && options.has("pubKeyCredParams")){
                    return ServerDataParser.parseCreationOptions(options);
                }
                // Reached when neither check matched, so the constructor fails instead of storing
                // null options.
                throw new Fido2Exception("Update parseServerData error,Dot CredentialCreationOptions or CredentialRequestOptions");
            });
            this.options = this.mRequest.options;

        }

        /**
         * 處理更新選項資料。
         *
         */
        public Update(RequestOptions options) {
            // The given object is stored as is, including null, and serverData is left null.
            this.mRequest = new Fido2Request();
            this.options = options;
        }

        /**
         * 組合UpdateRequest。
         */
        public Fido2Request build() {
            // Like the other builders, this returns the same instance on each call and shares the
            // options object.
            if (this.mRequest != null) {
                this.mRequest.options = this.options;
            }
            return this.mRequest;
        }
    }
}
