/*
 * Builds Fido2Request objects from server JSON text and checks which parsed options are kept,
 * defaulted or dropped. It then exercises the reflective JSON conversion in Fido2Utils and the
 * extension filtering that OsecApiClient applies to request options. The Registration,
 * Authentication and Update builders each take the raw text, and build() gives a request whose
 * getOptions() is cast to the creation or request options class the text matched. Holder is only a
 * target for the reflection round trip, and it starts with non-default values so that skipped
 * fields can be seen.
 */
package com.normelia.fido2sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.normelia.fido2.sdk.ByteUtils;
import com.normelia.fido2.sdk.Fido2Utils;
import com.normelia.fido2.sdk.OsecApiClient;
import com.normelia.fido2sdk.parameter.Algorithm;
import com.normelia.fido2sdk.parameter.Attachment;
import com.normelia.fido2sdk.parameter.AttestationConveyancePreference;
import com.normelia.fido2sdk.parameter.AuthenticatorTransport;
import com.normelia.fido2sdk.parameter.ExtensionsDevicePublicKey;
import com.normelia.fido2sdk.parameter.PubKeyCredParams;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialCreationOptions;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialRequestOptions;
import com.normelia.fido2sdk.parameter.ResidentKeyRequirement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/** Fido2Request from server data (ServerDataParser) and the extensions OsecApiClient sends to the client. */
@RunWith(RobolectricTestRunner.class)
public class Fido2RequestTest {

    @Test
    public void creationOptionsFollowTheServerDataRules() throws Exception {
        // The input mixes usable and unusable entries: an unknown algorithm (-999), an empty
        // transport string, a nested object and a null inside extensions, and a non-string
        // attestation format. Each assertion below shows whether that entry was kept, defaulted or
        // dropped.
        String serverData = "{\"serverData\":\"s\",\"options\":{\"rp\":{\"id\":\"example.com\"},"
                + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"alice\"},\"challenge\":\"AAEC\",\"timeout\":1500,"
                + "\"pubKeyCredParams\":[{\"alg\":-7},{\"alg\":-999},{\"alg\":-257}],"
                + "\"authenticatorSelection\":{\"authenticatorAttachment\":\"platform\",\"residentKey\":\"required\"},"
                + "\"excludeCredentials\":[{\"id\":\"AQI\",\"transports\":[\"internal\",\"\"]}],\"attestation\":\"direct\","
                + "\"extensions\":{\"credProps\":true,\"list\":[1,null,\"a\"],\"other\":{\"x\":1},"
                + "\"devicePubKey\":{\"attestation\":\"direct\",\"attestationFormats\":[\"packed\",1]}}}}";

        Fido2Request request = new Fido2Request.Registration(serverData).build();

        assertEquals("s", request.getServerData());
        // The cast holds because Registration text must carry pubKeyCredParams, so the parser
        // produces creation options.
        PublicKeyCredentialCreationOptions options = (PublicKeyCredentialCreationOptions) request.getOptions();
        assertArrayEquals(new byte[]{0, 1, 2}, options.getChallenge());
        // Milliseconds become whole seconds, truncated.
        assertEquals(1.0, options.getTimeoutSeconds(), 0);
        assertEquals("example.com", options.getRp().id);
        // A missing rp name reads back as an empty string, while the missing user displayName
        // below stays null, so callers must handle both forms.
        assertEquals("", options.getRp().name);
        assertEquals("alice", options.getUser().getName());
        // The user id is base64url like the challenge: "dXNlcg" is "user".
        assertArrayEquals("user".getBytes(UTF_8), options.getUser().getId());
        assertNull(options.getUser().getDisplayName());
        List<Algorithm> algorithms = new ArrayList<>();
        for (PubKeyCredParams params : options.getPubKeyCredParams()) {
            algorithms.add(params.getAlg());
        }
        // -999 matches no Algorithm and is dropped without failing the parse; the known entries
        // keep their server order.
        assertEquals(Arrays.asList(Algorithm.ES256, Algorithm.RS256), algorithms);
        assertEquals(Attachment.PLATFORM, options.getAuthenticatorSelection().getAuthenticatorAttachment());
        assertEquals(ResidentKeyRequirement.REQUIRED, options.getAuthenticatorSelection().getResidentKey());
        // Neither requireResidentKey nor userVerification appears in the text, so both stay null
        // rather than taking a default.
        assertNull(options.getAuthenticatorSelection().getRequireResidentKey());
        assertNull(options.getAuthenticatorSelection().getUserVerification());
        PublicKeyCredentialDescriptor excluded = options.getExcludeList().get(0);
        assertArrayEquals(new byte[]{1, 2}, excluded.getId());
        // The empty transport string is dropped, which leaves only the recognised value.
        assertEquals(Arrays.asList(AuthenticatorTransport.INTERNAL), excluded.getTransports());
        assertEquals(AttestationConveyancePreference.DIRECT, options.getAttestation());
        Map<String, Object> extensions = options.getExtensions();
        // "other" holds a JSON object with no matching type and is dropped; devicePubKey is the
        // only object value turned into a typed class.
        assertEquals(new HashSet<>(Arrays.asList("credProps", "list", "devicePubKey")), extensions.keySet());
        // The null array element is removed, so three inputs give two outputs.
        assertEquals(Arrays.asList(1, "a"), extensions.get("list"));
        ExtensionsDevicePublicKey devicePubKey = (ExtensionsDevicePublicKey) extensions.get("devicePubKey");
        assertEquals("direct", devicePubKey.getAttestation());
        // The numeric format entry becomes null in place and the array length stays two, unlike
        // the list above, where nulls are removed.
        assertArrayEquals(new String[]{"packed", null}, devicePubKey.getAttestationFormats());
    }

    @Test
    public void serverDataIsAcceptedOnlyForItsKind() throws Exception {
        // Registration needs pubKeyCredParams; authentication needs rpId or allowCredentials.
        assertThrows(Fido2Exception.class, () -> new Fido2Request.Registration("{\"options\":{\"rpId\":\"a\"}}"));
        // Both failures are thrown by the constructor itself, before build(), so text of the wrong
        // kind never yields a builder.
        assertThrows(Fido2Exception.class, () -> new Fido2Request.Authentication("{\"options\":{\"pubKeyCredParams\":[]}}"));
        // Text without an options object is a conversion error.
        assertEquals(505, assertThrows(Fido2Exception.class,
                () -> new Fido2Request.Authentication("{\"rpId\":\"a\"}")).getErrorCode());

        PublicKeyCredentialRequestOptions options = (PublicKeyCredentialRequestOptions)
                new Fido2Request.Authentication("{\"options\":{\"rpId\":\"example.com\",\"allowCredentials\":[]}}").build().getOptions();
        assertEquals("example.com", options.getRpId());
        // An empty allowCredentials array reads back as null, not as an empty list.
        assertNull(options.getAllowCredentials());
        // Update reads request options first when both kinds match.
        assertTrue(new Fido2Request.Update("{\"options\":{\"rpId\":\"a\",\"pubKeyCredParams\":[]}}").build().getOptions()
                instanceof PublicKeyCredentialRequestOptions);
    }

    /**
     * count and flag start at 7 and true instead of the Java defaults, so a read that skips a
     * value leaves a visible trace; shared is static so the test can check that it is neither
     * written nor overwritten.
     */
    static class Holder {
        static Holder shared = new Holder();
        String text;
        int count = 7;
        long size;
        boolean flag = true;
        int[] numbers;
        Queue<String> queue;
        List<Object> nested;
    }

    @Test
    public void jsonConversionKeepsEscapesAndSkipsWhatFieldsCannotHold() throws Exception {
        Holder holder = new Holder();
        // Quotes, a backslash and a forward slash all meet JSON escaping; parsing the output with
        // JSONObject checks that the written text decodes to the same string.
        holder.text = "say \"hi\" to C:\\dir/file";
        JSONObject written = new JSONObject(Fido2Utils.toJson(holder));
        assertEquals(holder.text, written.getString("text"));
        // Static fields belong to the class: not written, and not read over.
        assertFalse(written.has("shared"));
        Holder shared = Holder.shared;

        // size is given 1.5, which a long cannot hold; it is not asserted, and the read completing
        // without an exception is all this input shows.
        Holder read = Fido2Utils.unWrapObject(new JSONObject("{\"count\":null,\"size\":1.5,\"flag\":null,"
                + "\"numbers\":[1,null,2.5,3],\"queue\":[\"a\",\"b\"],\"nested\":[1,[2,[3]]],\"shared\":{}}"), Holder.class);

        assertSame(shared, Holder.shared);
        // A null or a number the primitive can't take leaves the constructed value.
        assertEquals(7, read.count);
        assertTrue(read.flag);
        // Inside the array, null and 2.5 each become 0, the element default, while 1 and 3 are
        // kept; a new array has no earlier value to leave in place.
        assertArrayEquals(new int[]{1, 0, 0, 3}, read.numbers);
        // The field's declared type is the Queue interface, so the reader must choose a concrete
        // collection; copying into an ArrayList compares contents whichever one it chose.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(read.queue));
        // Inner arrays become nested Lists at every depth, not JSONArray objects.
        assertEquals(Arrays.asList(1, Arrays.asList(2, Arrays.asList(3))), read.nested);
    }

    @Test
    public void sanitizeExtensionsKeepsPlainValuesAndEncodesTheDeviceKey() {
        Map<String, Object> extensions = new HashMap<>();
        extensions.put("text", "a");
        extensions.put("count", 3L);
        extensions.put("ints", new int[]{1});
        extensions.put("names", new String[]{"a"});
        extensions.put("list", Arrays.asList("a", new Object()));
        extensions.put("float", 1.5f);
        extensions.put("objects", new Object[]{"a"});
        extensions.put("empty", new ArrayList<>());
        extensions.put("none", null);
        extensions.put("map", new HashMap<>());
        extensions.put("devicePubKey", new ExtensionsDevicePublicKey(AttestationConveyancePreference.DIRECT));
        PublicKeyCredentialRequestOptions options = new PublicKeyCredentialRequestOptions();
        options.setExtensions(extensions);

        // sanitizeExtensions edits the map held by the options in place, so the original map
        // reference shows the result.
        new OsecApiClient().sanitizeExtensions(options);

        // Kept: a String, a Long, the int and String arrays, and a non-empty list even though it
        // holds a plain Object. Removed: the Float, the Object array, the empty list, the null and
        // the map.
        assertEquals(new HashSet<>(Arrays.asList("text", "count", "ints", "names", "list", "devicePubKey")), extensions.keySet());
        // The device key object is replaced by Base64Url text of its JSON, and its unset
        // attestationFormats does not appear in that JSON.
        assertEquals("{\"attestation\":\"direct\"}",
                new String(ByteUtils.decodeBase64((String) extensions.get("devicePubKey")), UTF_8));
    }
}
