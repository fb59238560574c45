/*
 * Implements ApiClient by sending FIDO2 registration, authentication and capability requests over
 * a channel chosen by mode, then turning the byte fields of the reply into Base64 response maps.
 * Each public operation gets its channel from initCommunication, serializes the options to JSON,
 * and calls sendRequest. Registration and authentication first rewrite the options' extensions in
 * place with sanitizeExtensions. sendRequest lets one request at a time through a fair lock,
 * checks that the reply echoes the random request ID, records the reply's version in lastVersion,
 * and turns a nonzero status into a Fido2Exception. getAuthenticators reads capability data from
 * the authenticator data extensions and stamps every returned entry with lastVersion and one
 * shared FidoController bound to this client.
 */
package com.normelia.fido2.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.normelia.fido2sdk.Authenticator;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2Response;
import com.normelia.fido2sdk.Fido2Sdk;
import com.normelia.fido2sdk.Fido2SdkStatus;
import com.normelia.fido2sdk.base.ApiClient;
import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.common.AuthenticatorMenu;
import com.normelia.fido2sdk.osec.bean.ClientMessageData;
import com.normelia.fido2sdk.osec.communication.Operation;
import com.normelia.fido2sdk.parameter.ExtensionsDevicePublicKey;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialCreationOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialRequestOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class OsecApiClient implements ApiClient {
    /**
     * Fair lock, so the longest waiting caller gets it next; it lets only one sendRequest talk to
     * a channel at a time, and a waiter gives up after that request's own timeout.
     */
    public final ReentrantLock requestLock = new ReentrantLock(true);
    /**
     * Version from the most recent reply whose request ID matched, written inside the lock even
     * when the reply carries an error status; it stays 0 until such a reply arrives.
     */
    public int lastVersion;

    /**
     * Keeps an entry only if its value is plain (see isPlainValue), an array of primitives or of
     * those plain types, or a non-empty List whose first element is plain; only that first element
     * is checked. Null values, empty lists and any other object are removed, except an
     * ExtensionsDevicePublicKey, which stays under the same key as Base64 of its UTF-8 JSON when
     * that JSON is non-empty.
     */
    public final void sanitizeExtensions(PublicKeyCredentialOptions options) {
        if (options == null || options.getExtensions() == null) {
            return;
        }

        // Removals and replacements are collected here and applied after the loop, because
        // changing a map while iterating its entry set can throw ConcurrentModificationException.
        ArrayList<String> removeList = new ArrayList<>();
        ArrayMap<String, Object> encodedEntries = new ArrayMap<>();

        for (Map.Entry<String, Object> entry : options.getExtensions().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (this.isPlainValue(value)) {
                continue;
            }

            if (value != null) {
                Class<?> valueKlass = value.getClass();
                if (valueKlass.isArray()) {
                    Class<?> componentType = valueKlass.getComponentType();
                    if (componentType != null) {
                        if (componentType.isPrimitive()) {
                            continue;
                        } else if (componentType.equals(String.class)
                                || componentType.equals(Boolean.class)
                                || componentType.equals(Integer.class)
                                || componentType.equals(Long.class)
                                || componentType.equals(Short.class)
                                || componentType.equals(Double.class)
                                || componentType.equals(Byte.class)
                                || componentType.equals(Character.class)) {
                            continue;
                        }
                    }
                }

                if (value instanceof List) {
                    List listValue = (List) value;
                    if (listValue.size() > 0 && this.isPlainValue(listValue.get(0))) {
                        continue;
                    }
                }
            }

            // Example: a device public key value whose JSON is non-empty is queued as a Base64
            // string under its key; if the JSON is empty, nothing is queued and the key is only
            // removed.
            if (value instanceof ExtensionsDevicePublicKey) {
                String json = Fido2Utils.toJson((ExtensionsDevicePublicKey) value);
                if (!TextUtils.isEmpty(json)) {
                    encodedEntries.put(key, ByteUtils.encodeBase64(json.getBytes(StandardCharsets.UTF_8)));
                }
            }

            // Every entry that reaches this point is removed, including the device public key,
            // which putAll then puts back in encoded form.
            removeList.add(key);
        }

        for (String key : removeList) {
            options.getExtensions().remove(key);
        }

        // Runs after the removals so each encoded value lands under the key it replaces.
        options.getExtensions().putAll(encodedEntries);
    }

    /**
     * True only for a String or one of the seven listed boxed types; null gives false, and other
     * Number types such as Float are not listed, so sanitizeExtensions removes them.
     */
    public final boolean isPlainValue(Object value) {
        if ((value instanceof String)
                || (value instanceof Boolean)
                || (value instanceof Integer)
                || (value instanceof Long)
                || (value instanceof Short)
                || (value instanceof Double)
                || (value instanceof Byte)
                || (value instanceof Character)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupported(WeakReference<Context> weakContext) {
        Fido2Utils.logInfo("ApiClientOSEC", "isSupported");
        Fido2Communication communication = new FragmentCommunication(weakContext);
        return communication.baseIntent != null;
    }

    @Override
    public Fido2Response registration(WeakReference<Context> weakContext, PublicKeyCredentialCreationOptions options, Fido2Sdk.Mode mode) throws Fido2Exception {
        Fido2Utils.logInfo("ApiClientOSEC", "registration");
        Fido2Communication communication = this.initCommunication(weakContext, mode);
        this.sanitizeExtensions(options);
        String requestMessage = Fido2Utils.toJson(options);
        ClientMessageData clientMessageData = this.sendRequest(communication, requestMessage, Operation.REG, options.getTimeoutSeconds());

        // All checks on the parsed reply use ERROR_RESPONSE_PARSE; failures in transport, status
        // or request ID already came out of sendRequest as ERROR_RESPONSE_FIDO2.
        Fido2SdkStatus errorStatus = Fido2SdkStatus.ERROR_RESPONSE_PARSE;

        if (clientMessageData == null) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("message is null"));
        }
        if (clientMessageData.attestationObject == null
                || clientMessageData.attestationObject.length == 0) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("attestationObject null"));
        }
        if (clientMessageData.clientDataJson == null
                || clientMessageData.clientDataJson.length == 0) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("clientDataJson null"));
        }
        if (clientMessageData.credentialId == null
                || clientMessageData.credentialId.length == 0) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("credentialId null"));
        }

        Fido2Response.Credentials credentials = new Fido2Response.Credentials();
        credentials.setId(ByteUtils.encodeBase64(clientMessageData.credentialId));
        credentials.setType(PublicKeyCredentialType.PUBLIC_KEY.toString());
        Map<String, Object> response = new HashMap<>();
        response.put("clientDataJSON", ByteUtils.encodeBase64(clientMessageData.clientDataJson));
        response.put("attestationObject", ByteUtils.encodeBase64(clientMessageData.attestationObject));
        if (clientMessageData.transports != null && clientMessageData.transports.length > 0) {
            response.put("transports", clientMessageData.transports);
        }
        credentials.setResponse(response);
        if (clientMessageData.devicePubKey != null
                && clientMessageData.devicePubKey.length > 0) {
            Map<String, Object> extensionOutputs = new HashMap<>();
            extensionOutputs.put("devicePubKey", ByteUtils.encodeBase64(clientMessageData.devicePubKey));
            credentials.setExtensionsOutputs(extensionOutputs);
        }
        Fido2Response fido2Response = new Fido2Response();
        fido2Response.setCredentials(credentials);
        return fido2Response;
    }

    @Override
    public Fido2Response authentication(WeakReference<Context> weakContext, PublicKeyCredentialRequestOptions options, Fido2Sdk.Mode mode) throws Fido2Exception {
        Fido2Utils.logInfo("ApiClientOSEC", "authentication");
        Fido2Communication communication = this.initCommunication(weakContext, mode);
        this.sanitizeExtensions(options);
        String requestMessage = Fido2Utils.toJson(options);
        ClientMessageData clientMessageData = this.sendRequest(communication, requestMessage, Operation.SIGN, options.getTimeoutSeconds());

        Fido2SdkStatus errorStatus = Fido2SdkStatus.ERROR_RESPONSE_PARSE;

        if (clientMessageData == null) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("message is null"));
        }

        if (clientMessageData.signature == null || clientMessageData.signature.length == 0) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("signature null"));
        }
        if (clientMessageData.clientDataJson == null || clientMessageData.clientDataJson.length == 0) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("clientDataJson null"));
        }
        if (clientMessageData.authenticatorData == null || clientMessageData.authenticatorData.length == 0) {
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("authenticatorData null"));
        }

        Fido2Response.Credentials credentials = new Fido2Response.Credentials();
        if (clientMessageData.credentialId != null && clientMessageData.credentialId.length > 0) {
            credentials.setId(ByteUtils.encodeBase64(clientMessageData.credentialId));
            credentials.setType(PublicKeyCredentialType.PUBLIC_KEY.toString());
        }
        Map<String, Object> response = new HashMap<>();
        response.put("signature", ByteUtils.encodeBase64(clientMessageData.signature));
        response.put("clientDataJSON", ByteUtils.encodeBase64(clientMessageData.clientDataJson));
        response.put("authenticatorData", ByteUtils.encodeBase64(clientMessageData.authenticatorData));
        credentials.setResponse(response);

        if (clientMessageData.devicePubKey != null
                && clientMessageData.devicePubKey.length > 0) {
            Map<String, Object> extensionOutputs = new HashMap<>();
            extensionOutputs.put("devicePubKey", ByteUtils.encodeBase64(clientMessageData.devicePubKey));
            credentials.setExtensionsOutputs(extensionOutputs);
        }

        Fido2Response fido2Response = new Fido2Response();
        fido2Response.setCredentials(credentials);
        return fido2Response;
    }

    /**
     * SERVICE_ACCOUNT selects Fido2AccountService and clears the SDK interaction mode, SERVICE or
     * a null mode selects ServiceCommunication, and any other mode falls back to
     * FragmentCommunication, logged as ACTIVITY. A channel without a base intent is rejected with
     * NO_SUPPORT, carrying the mode name.
     */
    public final Fido2Communication initCommunication(WeakReference<Context> weakContext, Fido2Sdk.Mode mode) throws Fido2Exception {
        Fido2Communication communication;
        String connectMode;
        if (Fido2Sdk.Mode.SERVICE_ACCOUNT == mode) {
            Fido2Sdk.getInstance().setInteractionMode(null);
            communication = new Fido2AccountService(weakContext);
            connectMode = Fido2Sdk.Mode.SERVICE_ACCOUNT.name();
        } else if (Fido2Sdk.Mode.SERVICE == mode || null == mode) {
            communication = new ServiceCommunication(weakContext);
            connectMode = Fido2Sdk.Mode.SERVICE.name();
        } else {
            communication = new FragmentCommunication(weakContext);
            connectMode = Fido2Sdk.Mode.ACTIVITY.name();
        }
        Fido2Utils.logInfo("ApiClientOSEC", "initCommunication " + connectMode);

        if (communication.baseIntent == null) {
            Fido2SdkStatus errorStatus = Fido2SdkStatus.NO_SUPPORT;
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage(connectMode));
        }

        return communication;
    }

    public final ClientMessageData sendRequest(Fido2Communication communication, String requestMessage, Operation operation, Double timeoutSecond) throws Fido2Exception {
        // A random int is used as a per-call correlation ID; the reply must echo it.
        int requestId = (new Random()).nextInt();
        // Default of 60 seconds, used when the timeout is null or below 1. Otherwise the fraction
        // is truncated, e.g. 2.9 gives 2 while 0.5 gives 60.
        long timeoutSeconds = 60;
        if (timeoutSecond != null && timeoutSecond >= 1) {
            timeoutSeconds = timeoutSecond.longValue();
        }

        boolean isLocked = false;
        try {
            Fido2Utils.logInfo("ApiClientOSEC", "sendRequest tryLock");
            // The same timeout bounds the wait for the lock here and is then handed to the
            // channel, so a caller may wait up to that long before its request even starts.
            isLocked = this.requestLock.tryLock(timeoutSeconds, TimeUnit.SECONDS);
            Fido2Utils.logInfo("ApiClientOSEC", "sendRequest tryLock isLocked=" + isLocked);
            if (!isLocked) {
                Fido2SdkStatus errorStatus = Fido2SdkStatus.TIMEOUT;
                throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage());
            }
            communication.setTimeoutSeconds(timeoutSeconds);
            ClientResult clientResult = communication.sendRequest(requestId, requestMessage, operation);

            Fido2SdkStatus errorStatus = Fido2SdkStatus.ERROR_RESPONSE_FIDO2;

            if (clientResult == null) {
                throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("response is Null"));
            }

            // Rejects a reply meant for another request rather than returning its data.
            if (clientResult.requestId != requestId) {
                throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage("Request ID does not match"));
            }

            // Recorded before the status check, so failed replies also update the version that
            // getAuthenticators later reports.
            this.lastVersion = clientResult.version;

            if (clientResult.status != 0) {
                String errorResponseJson;
                // Versions below 200 use the legacy error format and 200 or above the error-code
                // format. Either way the thrown code is ERROR_RESPONSE_FIDO2, and the detail
                // travels as JSON in the message.
                if (clientResult.version < 200) {
                    ErrorHandler.LegacyErrorHandler errorHandler = new ErrorHandler.LegacyErrorHandler();
                    errorResponseJson = errorHandler.buildResponseJson(clientResult);
                } else {
                    ErrorHandler.ErrorCodeHandler errorHandler = new ErrorHandler.ErrorCodeHandler();
                    errorResponseJson = errorHandler.buildResponseJson(clientResult);
                }
                throw new Fido2Exception(errorStatus.getCode(), errorResponseJson);
            }

            return clientResult.parseMessage();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Fido2SdkStatus errorStatus = Fido2SdkStatus.SDK_ERROR;
            throw new Fido2Exception(errorStatus.getCode(), errorStatus.getMessage(e.toString()));
        }
        finally {
            // Unlocks only when the lock was taken, since unlocking a ReentrantLock the thread
            // does not hold throws IllegalMonitorStateException.
            if (isLocked) {
                this.requestLock.unlock();
            }
        }
    }

    @Override
    public List<Authenticator> getAuthenticators(WeakReference<Context> weakContext, PublicKeyCredentialCreationOptions options, Fido2Sdk.Mode mode) throws Fido2Exception {
        Fido2Utils.logInfo("ApiClientOSEC", "getAuthenticators");
        Fido2Communication communication = this.initCommunication(weakContext, mode);
        String requestMessage = Fido2Utils.toJson(options);
        ClientMessageData clientMessageData = null;
        try {
            clientMessageData = this.sendRequest(communication, requestMessage, Operation.REG, options.getTimeoutSeconds());
        } catch (Fido2Exception e) {
            Fido2Utils.logException("ApiClientOSEC", "getAuthenticators Fido2Exception", e);
            int errorCode = e.getErrorCode();
            if (errorCode == Fido2SdkStatus.NO_SUPPORT.getCode()
                    || errorCode == Fido2SdkStatus.UV_MISMATCH.getCode()) {
                clientMessageData = null;
            } else {
                throw e;
            }
        }
        List<Authenticator> list = new ArrayList<>();
        List<Authenticator> gmCapabilities = null;
        // Build the authenticators advertised in the GM supports extension of the response
        convert:
        try {
            // Each break leaves gmCapabilities null, so the result is only the trailing "50" entry
            // with a NULL platform.
            if (clientMessageData == null || clientMessageData.authenticatorData == null) {
                Fido2Utils.logWarn("Convertor", "getAuthenticators ClientMessageData is null");
                break convert;
            }
            // Parsing the authenticator data, its extensions or the support map can throw
            // CborException, which is caught below and also drops every capability entry.
            byte[] extensions = AuthenticatorData.parse(clientMessageData.authenticatorData).extensions;
            if (extensions == null || extensions.length == 0) {
                Fido2Utils.logDebug("Convertor", "getAuthenticators Extensions is null");
                break convert;
            }
            DeviceVersionInfo osecExtensions = DeviceVersionInfo.parse(extensions);
            StringIntMap gmSupports = StringIntMap.parse(osecExtensions.gmSupports);
            if (gmSupports.entries == null || gmSupports.entries.keySet().isEmpty()) {
                Fido2Utils.logDebug("Convertor", "getAuthenticators GMSupports is null");
                break convert;
            }
            // Capability entries are built only from what is left after removeMatchingEntries is
            // applied with the reply's nonSupportCert list; an empty result ends the conversion.
            HashMap<String, Integer> supportKeys = Fido2Utils.removeMatchingEntries(gmSupports.entries, clientMessageData.nonSupportCert);
            if (supportKeys == null || supportKeys.keySet().size() == 0) {
                Fido2Utils.logDebug("Convertor", "getAuthenticators gmSupportsKeys is null");
                break convert;
            }

            // A 16-character key starting with "004A" carries the manufacturer code at positions 4..8
            Authenticator.Platform manufacture = Authenticator.Platform.NULL;
            // The manufacturer is searched in the unfiltered gmSupports keys, and the first key in
            // iteration order that maps to a non-NULL platform wins; with no such key every entry
            // gets NULL.
            if (gmSupports.entries != null) {
                for (String supportKey : gmSupports.entries.keySet()) {
                    if (!TextUtils.isEmpty(supportKey) && supportKey.startsWith("004A") && supportKey.length() == 16) {
                        Authenticator.Platform platform = Authenticator.Platform.getManufacture(supportKey.substring(4, 8));
                        if (platform != null && platform != Authenticator.Platform.NULL) {
                            manufacture = platform;
                            break;
                        }
                    }
                }
            }

            // Decoded as UTF-8, or "0" when the extension has no version, and the same string is
            // set on every capability entry.
            byte[] trustedVersionBytes = osecExtensions.fido2Version;
            String trustedVersion = trustedVersionBytes == null
                    ? String.valueOf(0) : new String(trustedVersionBytes, StandardCharsets.UTF_8);

            gmCapabilities = new ArrayList<>();
            // Each remaining key with a non-null index that AuthenticatorMenu recognises yields
            // one entry, whose type, UVM and security level come from that menu item.
            for (String aaguid : supportKeys.keySet()) {
                Integer index = supportKeys.get(aaguid);
                Fido2Utils.logInfo("Convertor", "aaguid=" + aaguid + " index=" + index);
                if (index == null) {
                    continue;
                }
                AuthenticatorMenu menu = AuthenticatorMenu.fromIndex(index);
                if (menu == null) {
                    Fido2Utils.logWarn("Convertor", "AuthenticatorMenu not contained");
                    continue;
                }
                String uuid = "";
                if (!TextUtils.isEmpty(aaguid)) {
                    try {
                        // The key's ASCII bytes are read as two big-endian longs, so a
                        // 16-character key gives its first 8 characters as the high half of the
                        // UUID and the next 8 as the low half. Characters past 16 are ignored, and
                        // a shorter key underflows the buffer, is caught, and leaves the UUID
                        // empty.
                        ByteBuffer buffer = ByteBuffer.wrap(aaguid.getBytes(StandardCharsets.US_ASCII));
                        long mostSigBits = buffer.getLong();
                        long leastSigBits = buffer.getLong();
                        uuid = new UUID(mostSigBits, leastSigBits).toString();
                    } catch (Exception e) {
                        Fido2Utils.logException("Convertor", "aaguidToUUID error", e);
                    }
                }
                Authenticator authenticator = new OsecAuthenticator(menu.authType, uuid, menu.uvm, menu.securityLevel, manufacture);
                authenticator.setTrustedVersion(trustedVersion);
                gmCapabilities.add(authenticator);
            }
        } catch (CborException e) {
            Fido2Utils.logException("Convertor", "getAuthenticators CborException", e);
            gmCapabilities = null;
        }
        // Every capability entry got the same manufacturer, so the first one's platform stands for
        // all.
        Authenticator.Platform osecManufacture = Authenticator.Platform.NULL;
        if (gmCapabilities != null && gmCapabilities.size() > 0) {
            osecManufacture = gmCapabilities.get(0).getPlatform();
            list.addAll(gmCapabilities);
            // The "53" entry is added only when at least one capability entry exists, and "50" is
            // always added last, so the list is never empty.
            list.add(new OsecAuthenticator("53", "", Authenticator.UVM.NULL, Authenticator.SecurityLevel.NULL, osecManufacture));
        }
        list.add(new OsecAuthenticator("50", "", Authenticator.UVM.NULL, Authenticator.SecurityLevel.NULL, osecManufacture));
        // All entries share one controller.
        FidoController controller = new FidoController(this);
        // Each entry gets lastVersion as text; it is "0" if this client has never received a reply
        // with a matching request ID.
        for (int i  = 0; i < list.size(); i++) {
            Authenticator authenticator = list.get(i);
            authenticator.clientVersion = String.valueOf(this.lastVersion);
            authenticator.mController = controller;
        }
        return list;
    }
}
