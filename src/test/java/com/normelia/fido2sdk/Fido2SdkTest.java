/*
 * Runs the SDK's registration, authentication, authenticator-listing and logging calls end to end
 * against the FIDO client installed by FidoClientInstaller, and checks the responses and status
 * codes that come back. Each job starts with Fido2Sdk.execute or a sibling call and reports
 * asynchronously through an Outcome callback, which the test thread waits on with idleUntil.
 * Fido2Sdk is obtained from getInstance and FidoClient.versionCode is static, so setUp resets the
 * version and interaction mode before every test. Credentials are registered first within a test
 * and their ids are reused in the authentication requests that follow.
 */
package com.normelia.fido2sdk;

import static testsupport.FidoClientInstaller.idleUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.normelia.fido2.sdk.AuthenticatorData;
import com.normelia.fido2.sdk.ByteStringItem;
import com.normelia.fido2.sdk.ByteUtils;
import com.normelia.fido2.sdk.CborDecoder;
import com.normelia.fido2.sdk.CoseEc2Key;
import com.normelia.fido2.sdk.FidoAccountService;
import com.normelia.fido2.sdk.FidoResponseListener;
import com.normelia.fido2.sdk.MapItem;
import com.normelia.fido2.sdk.OsecAuthenticator;
import com.normelia.fido2.sdk.TextItem;
import com.normelia.fido2sdk.common.InteractionFragment;
import com.normelia.fido2sdk.parameter.Algorithm;
import com.normelia.fido2sdk.parameter.PubKeyCredParams;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.normelia.fido2sdk.parameter.PublicKeyCredentialType;
import com.normelia.fido2sdk.parameter.Rp;
import com.normelia.fido2sdk.parameter.User;

import org.fidoalliance.stub.FidoClient;
import org.fidoalliance.stub.FidoClientService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.FidoClientInstaller;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/** Fido2Sdk's jobs, run through its controller, tasks and channels against the FIDO client stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Fido2SdkTest {
    static final String RP = "example.com";

    /**
     * Records whichever callback arrives; done() is true once either a value or a code is present.
     */
    static final class Outcome<T> implements Fido2Callback<T> {
        volatile T value;
        volatile Integer code;
        volatile String message;
        volatile boolean onMainThread;

        @Override
        public void onFidoSuccess(T value) {
            // The thread is checked inside the callback, so tests can assert that results reach
            // the main looper even when the job ran elsewhere.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // value is written last, so a thread that sees it through done() also sees
            // onMainThread.
            this.value = value;
        }

        @Override
        public void onFidoFailed(int code, String message) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // message is written before the volatile code, so a thread that sees a non-null code
            // through done() also sees the message.
            this.message = message;
            this.code = code;
        }

        boolean done() {
            return value != null || code != null;
        }
    }

    Application app;
    Activity activity;
    /**
     * getInstance hands every test the same object, so settings made by one test stay unless setUp
     * overwrites them.
     */
    final Fido2Sdk sdk = Fido2Sdk.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Some tests switch this static value to 100; setting it here keeps that from carrying
        // into the next test.
        FidoClient.versionCode = 200;
        // SERVICE_ACCOUNT clears the mode after use and ACTIVITY needs a manual answer, so every
        // test starts from SERVICE.
        sdk.setInteractionMode(Fido2Sdk.Mode.SERVICE);
    }

    /**
     * Returns without waiting, so an ACTIVITY-mode test can answer the started activity before
     * calling await.
     */
    Outcome<Fido2Response> start(Fido2Request request) {
        Outcome<Fido2Response> outcome = new Outcome<>();
        sdk.execute(activity, request, outcome);
        return outcome;
    }

    /**
     * Holds the test thread in idleUntil until done() reports a value or a code.
     */
    static <T> Outcome<T> await(Outcome<T> outcome) throws InterruptedException {
        idleUntil(outcome::done);
        return outcome;
    }

    Outcome<Fido2Response> execute(Fido2Request request) throws InterruptedException {
        return await(start(request));
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * A fresh random user id and challenge on every call keep registrations distinct. ES256 is the
     * only algorithm offered, so the authentication test can rebuild the key as a P-256 EC key.
     */
    static Fido2Request.Registration registration() {
        return new Fido2Request.Registration()
                .setRp(new Rp(RP, "Example"))
                .setUser(new User(random(16), "Alice", "alice"))
                .setChallenge(random(32))
                .setPubKeyCredParams(Collections.singletonList(new PubKeyCredParams(Algorithm.ES256, PublicKeyCredentialType.PUBLIC_KEY)));
    }

    /**
     * The credential id arrives as Base64Url text, as getId() returns it, and is decoded to bytes
     * for the descriptor; transports are left null.
     */
    static Fido2Request.Authentication authentication(String credentialId) {
        return new Fido2Request.Authentication()
                .setRpId(RP)
                .setChallenge(random(32))
                .setAllowCredentials(Collections.singletonList(new PublicKeyCredentialDescriptor(
                        ByteUtils.decodeBase64(credentialId), PublicKeyCredentialType.PUBLIC_KEY, null)));
    }

    static byte[] decode(Object base64) {
        return ByteUtils.decodeBase64((String) base64);
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * The attestation object is CBOR: its first decoded item is a map whose "authData" byte string
     * is parsed into AuthenticatorData, which holds the credential id and public key.
     */
    static AuthenticatorData attestedData(Fido2Response.Credentials credentials) throws Exception {
        MapItem attestation = (MapItem) CborDecoder.decode(decode(credentials.getResponse().get("attestationObject"))).get(0);
        return AuthenticatorData.parse(((ByteStringItem) attestation.get(new TextItem("authData"))).getBytes());
    }

    @Test
    public void registrationFromServerDataReturnsTheClientsAttestation() throws Exception {
        FidoClientInstaller.install(app, true);
        byte[] challenge = random(32);
        // Built as JSON text so the server-data parser is used; the challenge is Base64Url-encoded
        // with the same helper the clientData assertion uses.
        String serverData = "{\"serverData\":\"session-1\",\"options\":{\"rp\":{\"id\":\"" + RP + "\",\"name\":\"Example\"},"
                + "\"user\":{\"id\":\"dXNlcg\",\"name\":\"alice\",\"displayName\":\"Alice\"},"
                + "\"challenge\":\"" + ByteUtils.encodeBase64(challenge) + "\",\"pubKeyCredParams\":[{\"alg\":-7,\"type\":\"public-key\"}],"
                + "\"timeout\":30000,\"extensions\":{\"devicePubKey\":{\"attestation\":\"none\"}}}}";

        Outcome<Fido2Response> outcome = execute(new Fido2Request.Registration(serverData).build());

        assertTrue(outcome.onMainThread);
        Fido2Response response = outcome.value;
        assertEquals(Fido2Response.Operation.REGISTRATION, response.getOperation());
        assertEquals("session-1", response.getServerData());
        Fido2Response.Credentials credentials = response.getCredentials();
        assertEquals("public-key", credentials.getType());
        JSONObject clientData = new JSONObject(new String(decode(credentials.getResponse().get("clientDataJSON")), UTF_8));
        assertEquals("webauthn.create", clientData.getString("type"));
        assertEquals(ByteUtils.encodeBase64(challenge), clientData.getString("challenge"));
        // The origin is the rp id with an https scheme, so changing RP changes this expected
        // value.
        assertEquals("https://" + RP, clientData.getString("origin"));
        AuthenticatorData authenticatorData = attestedData(credentials);
        // WebAuthn places the SHA-256 of the rp id in the authenticator data, and the test
        // recomputes it here.
        assertArrayEquals(sha256(RP.getBytes(UTF_8)), authenticatorData.rpIdHash);
        assertArrayEquals(decode(credentials.getId()), authenticatorData.attestedCredentialData.credentialId);
        // transports comes back as a String array, not a list, hence the cast.
        assertArrayEquals(new String[]{"internal"}, (String[]) credentials.getResponse().get("transports"));
        // The devicePubKey extension travels to the client as Base64Url JSON and its output comes back.
        assertNotNull(credentials.getExtensionsOutputs().get("devicePubKey"));
    }

    @Test
    public void authenticationIsSignedWithTheRegisteredKey() throws Exception {
        FidoClientInstaller.install(app, true);
        // The registration runs inside this test so that the credential exists for the
        // authentication that follows.
        Fido2Response.Credentials registered = execute(registration().build()).value.getCredentials();

        Outcome<Fido2Response> outcome = execute(authentication(registered.getId()).setTimeoutSeconds(30.0).build());

        assertTrue(outcome.onMainThread);
        assertEquals(Fido2Response.Operation.AUTHENTICATION, outcome.value.getOperation());
        Fido2Response.Credentials credentials = outcome.value.getCredentials();
        assertEquals(registered.getId(), credentials.getId());
        byte[] authenticatorData = decode(credentials.getResponse().get("authenticatorData"));
        byte[] clientData = decode(credentials.getResponse().get("clientDataJSON"));
        assertEquals("webauthn.get", new JSONObject(new String(clientData, UTF_8)).getString("type"));
        // The counter reads 1 after one registration followed by one authentication.
        assertEquals(1, AuthenticatorData.parse(authenticatorData).signCount);

        CoseEc2Key key = (CoseEc2Key) attestedData(registered).attestedCredentialData.publicKey;
        // The curve parameters come from AlgorithmParameters initialised with secp256r1, which
        // matches the ES256 key requested at registration.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // BigInteger(1, ...) reads the coordinate bytes as unsigned; without the sign argument, a
        // leading byte of 0x80 or above would give a negative coordinate and an invalid point.
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, key.xCoordinate), new BigInteger(1, key.yCoordinate)),
                parameters.getParameterSpec(ECParameterSpec.class)));
        // A WebAuthn assertion signature covers authenticatorData followed by the SHA-256 of
        // clientDataJSON, and the updates below feed them in that order; swapping them would fail
        // verification.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(authenticatorData);
        verifier.update(sha256(clientData));
        assertTrue(verifier.verify(decode(credentials.getResponse().get("signature"))));
    }

    @Test
    public void activityAndAccountChannelsReachTheClient() throws Exception {
        FidoClientInstaller.install(app, true);
        sdk.setInteractionMode(Fido2Sdk.Mode.ACTIVITY);
        // In ACTIVITY mode the request starts a client activity, which stays pending until
        // answerWithClientActivity supplies its result.
        Outcome<Fido2Response> registered = start(registration().build());
        FidoClientInstaller.answerWithClientActivity(activity);
        assertEquals(Fido2Response.Operation.REGISTRATION, await(registered).value.getOperation());

        sdk.setInteractionMode(Fido2Sdk.Mode.SERVICE_ACCOUNT);
        String id = registered.value.getCredentials().getId();
        assertEquals(id, execute(authentication(id).build()).value.getCredentials().getId());
        // The account channel clears the interaction mode, so later requests use the bound service.
        assertNull(sdk.getInteractionMode());
        assertEquals(id, execute(authentication(id).build()).value.getCredentials().getId());

        // An account service in this process hands back its own Stub, which is called directly.
        FidoAccountService.Stub local = new FidoAccountService.Stub() {
            {
                // With this descriptor attached, queryLocalInterface on the binder returns this
                // object rather than a proxy.
                attachInterface(this, "org.fidoalliance.aidl.IFIDOAccount");
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            public void sendIntent(Intent data, FidoResponseListener callback) throws RemoteException {
                // Answers synchronously by running the request through FidoClient.process on the
                // calling thread.
                callback.onResponse(FidoClient.process(data));
            }
        };
        // Routes the bind intent that carries the account type and service component to the local
        // stub instead of the installed service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("org.fidoalliance.aidl.FIDO_OPERATION")
                .setType(FidoClientService.ACCOUNT_TYPE).setComponent(FidoClientInstaller.SERVICE), FidoClientInstaller.SERVICE, local);
        // The mode is set again because the previous account request cleared it.
        sdk.setInteractionMode(Fido2Sdk.Mode.SERVICE_ACCOUNT);
        assertEquals(id, execute(authentication(id).build()).value.getCredentials().getId());

        // The activity channel's fragment is rebuilt with its semaphore when the host is recreated.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Semaphore semaphore = new Semaphore(0);
        // commitNow adds the fragment synchronously, so it exists before recreate() tears down the
        // host; the tag "1" finds it afterwards.
        host.get().getFragmentManager().beginTransaction()
                .add(new InteractionFragment<>(new Intent("org.fidoalliance.intent.FIDO_OPERATION"), semaphore), "1").commitNow();
        host.recreate();
        ((InteractionFragment<?>) host.get().getFragmentManager().findFragmentByTag("1"))
                .onActivityResult(555, Activity.RESULT_OK, new Intent());
        // The result goes to the fragment found after recreation, not the original instance, and
        // tryAcquire succeeds only if that rebuilt fragment released the semaphore.
        assertTrue(semaphore.tryAcquire());
    }

    @Test
    public void failuresComeBackWithSdkStatusCodes() throws Exception {
        // No client is installed yet in this test, and the request fails with 501.
        assertEquals(501, (int) execute(registration().build()).code);

        FidoClientInstaller.install(app, true);
        // The only change from a working registration is a null third User argument.
        Outcome<Fido2Response> incomplete = execute(registration().setUser(new User(random(16), "Alice", null)).build());
        assertEquals(506, (int) incomplete.code);
        assertTrue(incomplete.onMainThread);
        // A zero timeout also ends with 506, the same code as the incomplete user.
        assertEquals(506, (int) execute(authentication(ByteUtils.encodeBase64(random(32))).setTimeoutSeconds(0.0).build()).code);

        // An unknown credential is refused by the client: legacy and error-code versions.
        for (int version : new int[]{100, 200}) {
            // Each client version must map the refusal to the same SDK status code and message.
            FidoClient.versionCode = version;
            Outcome<Fido2Response> unknown = execute(authentication(ByteUtils.encodeBase64(random(32))).build());
            assertEquals(Fido2SdkStatus.NOT_CREDENTIALS.getCode(), (int) unknown.code);
            assertEquals(Fido2SdkStatus.NOT_CREDENTIALS.getMessage(), unknown.message);
        }

        sdk.setInteractionMode(Fido2Sdk.Mode.ACTIVITY);
        Outcome<Fido2Response> missing = start(registration().build());
        // requestid is copied from the started intent so that the result matches this pending
        // request; the result carries status 0 but no message.
        Intent request = FidoClientInstaller.startedActivity(activity).intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("status", 0).putExtra("requestid", request.getIntExtra("requestid", 0)));
        // A result without a message fails with 508.
        assertEquals(508, (int) await(missing).code);
        // A message the parser rejects without moving on ends the parse instead of retrying forever.
        Outcome<Fido2Response> malformed = start(registration().build());
        request = FidoClientInstaller.startedActivity(activity).intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("status", 0)
                .putExtra("requestid", request.getIntExtra("requestid", 0)).putExtra("message", "}"));
        assertEquals(508, (int) await(malformed).code);

        // The client activity never answers within the one-second timeout.
        Outcome<Fido2Response> late = start(registration().setTimeoutSeconds(1.0).build());
        // The started activity is fetched but never answered, so the one-second timeout ends the
        // job with 502.
        FidoClientInstaller.startedActivity(activity);
        assertEquals(502, (int) await(late).code);
    }

    @Test
    public void registrationListingAHeldCredentialInExcludeListIsRefused() throws Exception {
        FidoClientInstaller.install(app, true);
        String id = execute(registration().build()).value.getCredentials().getId();
        // versionCode stays at 100 after the second pass; setUp restores it for the next test.
        for (int version : new int[]{100, 200}) {
            FidoClient.versionCode = version;
            // The exclude list carries the id just registered, so the client already holds that
            // credential and refuses.
            Outcome<Fido2Response> again = execute(registration().setExcludeList(Collections.singletonList(
                    new PublicKeyCredentialDescriptor(ByteUtils.decodeBase64(id), PublicKeyCredentialType.PUBLIC_KEY, null))).build());
            assertEquals(Fido2SdkStatus.REPEAT_REGISTRATION.getCode(), (int) again.code);
            assertEquals(Fido2SdkStatus.REPEAT_REGISTRATION.getMessage(), again.message);
        }
    }

    boolean available(Fido2Sdk.AuthenticatorCapacity capacity) throws InterruptedException {
        // A one-element array lets the lambda store its result, since a captured local must be
        // effectively final; null means the callback has not run yet.
        Boolean[] result = new Boolean[1];
        sdk.isAuthenticatorCapacityAvailable(activity, capacity, available -> result[0] = available);
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void authenticatorsComeFromTheDevicesGmSupports() throws Exception {
        FidoClientInstaller.install(app, true);
        Outcome<List<Authenticator>> outcome = new Outcome<>();
        sdk.getAuthenticator(activity, outcome);
        Map<String, Authenticator> byType = new HashMap<>();
        for (Authenticator authenticator : await(outcome).value) {
            byType.put(authenticator.getAuthType(), authenticator);
            // Every listed authenticator reports, as text, the client version set in setUp.
            assertEquals("200", authenticator.getClientVersion());
            assertEquals(Authenticator.Platform.OPPO, authenticator.getPlatform());
            assertNotNull(authenticator.mController);
        }
        // Index 2 (face) is dropped: the client lists it among the authenticators without a certificate.
        assertEquals(4, outcome.value.size());
        Authenticator device = byType.get("51");
        assertEquals(Authenticator.UVM.FINGERPRINT, device.getUvm());
        assertEquals(Authenticator.SecurityLevel.TEE, device.getSecurityLevel());
        assertEquals("30303441-3033-3030-3030-303030303031", device.getAaguid());
        assertEquals("1.2.0", device.getTrustedVersion());
        // Only "51" is checked field by field; "54" is checked for its security level, and "53"
        // and "50" only for presence.
        assertEquals(Authenticator.SecurityLevel.KEYSTORE, byType.get("54").getSecurityLevel());
        assertTrue(byType.containsKey("53") && byType.containsKey("50"));

        // At version 200, every capacity the enum declares must be reported available.
        for (Fido2Sdk.AuthenticatorCapacity capacity : Fido2Sdk.AuthenticatorCapacity.values()) {
            assertTrue(capacity.name(), available(capacity));
        }
        FidoClient.versionCode = 100;
        // At version 100 the hybrid capacity reports false; the other capacities are not rechecked
        // here.
        assertFalse(available(Fido2Sdk.AuthenticatorCapacity.CROSS_PLATFORM_HYBRID));

        Outcome<Fido2Response> viaAuthenticator = new Outcome<>();
        // An authenticator obtained from getAuthenticator can run a registration itself.
        device.execute(activity, registration().build(), viaAuthenticator);
        assertEquals(Fido2Response.Operation.REGISTRATION, await(viaAuthenticator).value.getOperation());
        Outcome<Fido2Response> noController = new Outcome<>();
        // This authenticator is built directly rather than obtained from getAuthenticator, and
        // executing through it fails with 500.
        new OsecAuthenticator("51", "", Authenticator.UVM.NULL, Authenticator.SecurityLevel.NULL, Authenticator.Platform.NULL)
                .execute(activity, registration().build(), noController);
        assertEquals(500, (int) noController.code);
    }

    @Test
    public void logRecordsReachTheObserverUntilItIsRemoved() throws Exception {
        FidoClientInstaller.install(app, true);
        // A copy-on-write list, because the observer adds from worker threads while the test
        // thread polls contains().
        List<String> records = new CopyOnWriteArrayList<>();
        long mainThread = Thread.currentThread().getId();
        // The observer is process-wide; records from the test thread itself are skipped, so only
        // records from other threads count.
        Fido2Logger.setObserver((threadId, priority, tag, message, tr) -> {
            if (threadId != mainThread) {
                records.add(priority + " " + tag + " " + message);
            }
        });
        try {
            execute(registration().build());
            // execute returns once the callback fires, so the job's closing INFO record is awaited
            // separately.
            idleUntil(() -> records.contains(Log.INFO + " Fido2S-Registration run end"));
        } finally {
            // Removed in finally, so a failed wait cannot leave the observer installed for later
            // tests.
            Fido2Logger.delObserver();
        }
        // With no observer set, record returns false.
        assertFalse(Fido2Logger.record(Log.INFO, "Fido2S-Test", "after"));
        assertNotEquals(0, records.size());
    }
}
