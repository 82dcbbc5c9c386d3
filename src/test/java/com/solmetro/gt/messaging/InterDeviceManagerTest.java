/*
 * Drives the app as the phone end of a wear pair, with the watch's half built from the layer's own
 * classes (InterDeviceConnection, InterDeviceSSPProtocol, SendDataTask). Watch messages go in
 * through PlayServices.fromWatch, and each message the app sends is taken back with
 * PlayServices.sent. Those messages are then checked or decrypted with the watch-side objects'
 * keys. Device.phone() supplies the app under test, and Device.told() returns, in order, what it
 * was told. A data test must connect first, because the watch connection made there holds the keys
 * that decrypt the app's output.
 */
package com.solmetro.gt.messaging;

import static com.solmetro.gt.wearsupport.PlayServices.PHONE;
import static com.solmetro.gt.wearsupport.PlayServices.TO_PHONE;
import static com.solmetro.gt.wearsupport.PlayServices.TO_WATCH;
import static com.solmetro.gt.wearsupport.PlayServices.WATCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.wearable.DataMap;
import com.solmetro.gt.messaging.dispatch.SendDataTask;
import com.solmetro.gt.ndkproxy.icc.IccJsonCodec;
import com.solmetro.gt.ndkproxy.icc.InterDeviceSSPProtocol;
import com.solmetro.gt.sidechannel.SideChannelSignaller;
import com.solmetro.gt.wearsupport.ActivationCallback;
import com.solmetro.gt.wearsupport.PlayServices;
import com.solmetro.gt.wearsupport.WearAddressUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as the phone of a wear pair, with Play services stood in for; the watch's side is made
 * here with the layer's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class InterDeviceManagerTest {
    /**
     * TO_PHONE with the watch's node id added by WearAddressUtil.addNodeId; the assertions below
     * show the app naming the watch app by this address for incoming requests, files and
     * responses.
     */
    private static final String FROM_WATCH = WearAddressUtil.addNodeId(TO_PHONE, WATCH);

    @Before
    public void playServices() {
        // Set before Device.phone() so the shadowed client's blockingConnect returns success; left
        // false, the library's own connect runs.
        PlayServices.present = true;
    }

    @After
    public void forget() throws Exception {
        // Both clear state held in statics: the app, and any sent messages a test left unread,
        // which would otherwise be the first thing the next test's sent() returns.
        Device.forget();
        PlayServices.reset();
    }

    /** The watch's connection request, as its InterDeviceManager and CommandRequestTask build it. */
    private static Map<String, Object> request(InterDeviceConnection watch, String keyLink, String sequenceLink,
            int sequence) {
        // Taking separate link keys for the key signature and the sequence signature lets a test
        // spoil just one. Signing the sequence with another key is refused with 403, and signing
        // the public key with another key is refused with 500.
        watch.setAuthSequenceId(sequence);
        Map<String, Object> request = new HashMap<String, Object>();
        // Set to false, the phone refuses with 503 even though both signatures are good.
        request.put("authorize", true);
        request.put("serverPublic", watch.getDhPublicKey());
        request.put("serverPublicHash", watch.getDhLocalPublicKeySignature(keyLink));
        request.put("sequenceNumberKey", sequence);
        request.put("sequenceNumberHashKey", watch.getSequenceNumberSignature(sequenceLink, sequence));
        return request;
    }

    private static InterDeviceConnection watchConnection() {
        InterDeviceConnection watch = new InterDeviceConnection(TO_PHONE, true);
        // The DH container holds the key pair whose public half request() sends as serverPublic.
        watch.createDhContainer();
        watch.setRemoteDeviceId(PHONE);
        return watch;
    }

    /**
     * The request reaches the app, whose answer the watch's InterDeviceManager checks: another one of
     * the class, holding the watch app's sub container and the connection of its request. Returns
     * what the watch app was told.
     */
    private static String connect(InterDeviceConnection watch, Map<String, Object> request) throws Exception {
        // The phone's answer must go back to the watch node; sent() waits until the app has queued
        // a message and asserts its path.
        PlayServices.fromWatch("/!gdwear_con_req", "CON_REQ", request);
        PlayServices.Sent answer = PlayServices.sent("/!gdwear_con_resp");
        assertEquals(WATCH, answer.node);
        Constructor<InterDeviceManager> create = InterDeviceManager.class.getDeclaredConstructor(Context.class);
        // getDeclaredConstructor with setAccessible lets reflection call the constructor whatever
        // its access.
        create.setAccessible(true);
        InterDeviceManager watchManager = create.newInstance(RuntimeEnvironment.getApplication());
        Device watchApp = new Device(PHONE);
        // Setting both fields by hand makes processConResp check the answer against the exact
        // connection that signed the request, and report to watchApp rather than the phone's own
        // device.
        watchManager.subContainer = watchApp;
        watchManager.connection = watch;
        watchManager.processConResp(watchApp, TO_PHONE, answer.params());
        // The first thing processConResp told the watch app, such as "[auth, <AUTH_KEY>, true, 0,
        // null]" on success or a refusal code with its text.
        return watchApp.told.poll();
    }

    private static InterDeviceConnection connect(int sequence) throws Exception {
        InterDeviceConnection watch = watchConnection();
        // Success is the phone's auth key, true, code 0 and no error text, with both signatures
        // made with the phone's own link key.
        assertEquals("[auth, " + Device.AUTH_KEY + ", true, 0, null]",
                connect(watch, request(watch, Device.LINK_KEY, Device.LINK_KEY, sequence)));
        return watch;
    }

    private static String decrypt(InterDeviceConnection watch, String body) {
        // The body arrives Base64 encoded; decryptReceivedData opens it with the keys the watch
        // connection obtained in connect.
        return new String(watch.decryptReceivedData(Base64.decode(body, Base64.DEFAULT)));
    }

    private static Bundle payload(String payload) {
        Bundle bundle = new Bundle();
        // The app's payload travels under this bundle key; the encrypted JSON is compared with
        // buildRequest over the same string.
        bundle.putString("GDBundlePayLoad", payload);
        return bundle;
    }

    @Test
    public void aWatchConnectsThenTheAppsRequestGoesOnceTheWatchAgrees() throws Exception {
        Device phone = Device.phone();
        InterDeviceConnection watch = connect(3);
        // The accepted request's sequence number, 3, is now stored by the phone for the watch
        // node.
        assertEquals(3, phone.getSequenceNumber(WATCH));

        // the request waits for the watch: 401 carries the app's signed container id, 402 releases it
        String id = phone.controller.getIccServiceClient().sendRequest(TO_WATCH, "svc", "1.0", "method",
                payload("hello"), null, null);
        DataMap auth = PlayServices.sent("/!gdwear_control").data;
        assertEquals(401, auth.getInt("GDWear_Control_Message_Type"));
        // Verified on the watch's own connection, so the signature must have been made with the
        // keys agreed in connect.
        assertTrue(watch.verifyRemoteContainerSignature(auth.getString("GDWear_Control_Message_Payload")));
        DataMap agree = new DataMap();
        agree.putInt("GDWear_Control_Message_Type", 402);
        PlayServices.fromWatch("/!gdwear_control", agree);

        // The data message is only taken after 402 is delivered; its request id matches the id
        // sendRequest returned.
        DataMap data = PlayServices.sent("/!gdwear_data").data;
        assertEquals(id, data.getString("GDWear_data_request_id"));
        assertEquals(IccJsonCodec.buildRequest(id, "svc", "1.0", "method", "hello"),
                decrypt(watch, data.getString("GDWear_data_body")));
        // The app is told of the sent request only after the data message has gone.
        assertEquals("[sent, " + TO_WATCH + ", " + id + "]", phone.told());
    }

    @Test
    public void dataBothWaysWithAnAttachmentAndThePolicy() throws Exception {
        Device phone = Device.phone();
        InterDeviceConnection watch = connect(1);
        // Stand in for the watch's signaller and app; each SendDataTask is run inline, so its
        // output sits in the sent queue until relay() delivers it to the phone.
        SideChannelSignaller watchLink = new SideChannelSignaller(RuntimeEnvironment.getApplication());
        Device watchApp = new Device(PHONE);

        // the watch's request with a file, as its InterDeviceMessenger sends it
        watchApp.files.put("notes/../a.txt", "attached".getBytes());
        new SendDataTask(TO_PHONE, "SUB_DATA", "w1", IccJsonCodec.buildRequest("w1", "svc", "1.0", "method", "hi"),
                new String[] {"notes/../a.txt"}, watchLink, watchApp, null, watch, true).run();
        PlayServices.relay();
        String file = phone.told();
        String folder = "Inbox/" + WearAddressUtil.toFolderName(FROM_WATCH) + "/";
        assertTrue(file, file.matches("\\[file, " + folder + "[-0-9]+/notes/a\\.txt, attached, true\\]"));
        // The stored path is the second comma-separated field of the file notice, and the
        // request's attachment list must name it.
        String path = file.split(", ")[1];
        assertEquals("[request, " + FROM_WATCH + ", svc, 1.0, method, hi, [" + path + "], w1]", phone.told());

        // the app's reply
        phone.controller.getIccServiceServer().sendResponse(FROM_WATCH, payload("fine"), null, null, "w1");
        // The reply to w1 is encrypted for the watch, and its body is the result JSON for that id.
        assertEquals(IccJsonCodec.buildResult("w1", "fine"),
                decrypt(watch, PlayServices.sent("/!gdwear_data").data.getString("GDWear_data_body")));
        assertEquals("[sent, " + FROM_WATCH + ", w1]", phone.told());

        // the watch's reply to a request of the app
        new SendDataTask(TO_PHONE, "SUB_DATA", "p1", IccJsonCodec.buildResult("p1", "done"), null, watchLink, null,
                watchApp, watch, false).run();
        PlayServices.relay();
        // The watch's result for p1 reaches the app as a response carrying payload "done".
        assertEquals("[response, " + FROM_WATCH + ", done, p1]", phone.told());

        // the policy pushed to the watch
        phone.controller.getContainerControl().sendPolicyUpdate("{\"lock\":true}");
        // The policy goes on its own path, encrypted under the same connection as the data.
        assertEquals("{\"lock\":true}",
                decrypt(watch, PlayServices.sent("/!gdwear_policy").data.getString("GDWear_policy_body")));
    }

    @Test
    public void aConnectionRequestWithABadSignatureOrSequenceNumberOrWithoutDelegationIsRefused() throws Exception {
        // Each refusal uses a fresh watch connection, so only the spoiled part of the request
        // differs.
        Device.phone();
        String other = Base64.encodeToString("another key".getBytes(), Base64.DEFAULT);
        InterDeviceConnection watch = watchConnection();
        assertEquals("[auth, null, false, 403, None Authentic Sequence Number]",
                connect(watch, request(watch, Device.LINK_KEY, other, 1)));
        watch = watchConnection();
        assertEquals("[auth, null, false, 500, remote public key verification failed]",
                connect(watch, request(watch, other, Device.LINK_KEY, 1)));
        // the error is the only answer: the next request gets its own
        watch = watchConnection();
        Map<String, Object> withoutDelegation = request(watch, Device.LINK_KEY, Device.LINK_KEY, 1);
        withoutDelegation.put("authorize", false);
        assertEquals("[auth, null, false, 503, Auth delegation currently unavailable]",
                connect(watch, withoutDelegation));
        // A good request with 5 raises the phone's stored sequence number to 5.
        connect(5);
        // the same number again is refused, as an older one is
        for (int replayed : new int[] {5, 4}) {
            // Each replay gets a fresh watch connection, so only the number decides the refusal.
            watch = watchConnection();
            assertEquals("[auth, null, false, 403, None Authentic Sequence Number]",
                    connect(watch, request(watch, Device.LINK_KEY, Device.LINK_KEY, replayed)));
        }
    }

    @Test
    public void aConnectionRequestWithoutALinkKeyIsNotSent() throws Exception {
        Device phone = Device.phone();
        // no auth listener is set, and the app holds no link key for the request's connection
        phone.controller.getAuthDelegationClient().sendAuthRequest(TO_WATCH);
        // sent() checks the first queued message, so its being the prompt's 400 shows the auth
        // request queued nothing ahead of it.
        phone.controller.getContainerControl().promptSubContainerAuth(TO_WATCH);
        assertEquals(400, PlayServices.sent("/!gdwear_control").data.getInt("GDWear_Control_Message_Type"));
    }

    /** The watch's activation message, as its ActivationStateMachine sends it. */
    private static void activation(int step, String key, String value) {
        Map<String, Object> message = new HashMap<String, Object>();
        // The step number under which the app and the watch match each activation message.
        message.put("GDWEAR_activation_messID", step);
        message.put(key, value);
        PlayServices.fromWatch("/!gdwear_act", "SUB_ACT", message);
    }

    private static Map<String, Object> activation(int step) throws Exception {
        // Takes the app's next activation message and checks it is the expected step.
        Map<String, Object> message = PlayServices.sent("/!gdwear_act").params();
        assertEquals(step, message.get("GDWEAR_activation_messID"));
        return message;
    }

    /** The app prompts the watch; the watch starts the pairing; the user is shown the code. */
    private static InterDeviceSSPProtocol pairUntilTheCodeIsShown(Device phone) throws Exception {
        phone.controller.getContainerControl().promptSubContainerAuth(TO_WATCH);
        assertEquals(400, PlayServices.sent("/!gdwear_control").data.getInt("GDWear_Control_Message_Type"));

        InterDeviceSSPProtocol watch = new InterDeviceSSPProtocol();
        watch.createDHContainer();
        watch.generateLocalNonce();
        watch.setLocalDeviceId(WATCH);
        watch.setRemoteDeviceId(PHONE);
        // Step 0: the watch opens with its public key, and the app answers step 0 with its own.
        activation(0, "serverPublic", watch.getLocalDHPublicKey());
        watch.setRemoteDHPublicKey((String) activation(0).get("serverPublic"));
        // Step 1 carries the app's commitment, which is checked after the nonces are swapped.
        watch.setRemoteCommitment((String) activation(1).get("GDWear_commitment"));
        activation(2, "GDWear_nonce", watch.getLocalNonce());
        watch.setRemoteRandomNonce((String) activation(2).get("GDWear_nonce"));
        // The app's commitment must match its public key and nonce as received.
        assertTrue(watch.confirmCommitment());
        // true is the initiator's role, as the watch began the pairing; the app must then prompt
        // with the same code.
        watch.calculateValidationCode(true);
        assertEquals("[prompt, " + watch.getValidationCode() + "]", phone.told());
        return watch;
    }

    @Test
    public void theWatchIsActivatedWithTheCodeTheUserConfirms() throws Exception {
        Device phone = Device.phone();
        InterDeviceSSPProtocol watch = pairUntilTheCodeIsShown(phone);

        phone.controller.getContainerControl().forwardAuth(watch.getValidationCode(),
                ActivationCallback.ActivationResult.Success);
        // Once the user confirms, the app sends its step-3 DH commitment; the watch answers with
        // its own and checks the app's.
        watch.setRemoteDHCommitment((String) activation(3).get("GDWear_dh_commitment"));
        watch.computeDHCommitment();
        activation(3, "GDWear_dh_commitment", watch.getLocalDHCommitment());
        assertTrue(watch.confirmDHCommitment());
        // Both sides' link keys must match, as the app reports its key in the activation callback.
        watch.calculateLinkKey(true);
        // the watch's node and the component its messages name for replies
        assertEquals("[activation, true, " + watch.getLinkKey() + ", 0, " + WATCH
                + " com.solmetro.gt.ndkproxy.icc.IccActivity]", phone.told());
        // A fresh activation starts the watch's sequence number at 0.
        assertEquals(0, phone.getSequenceNumber(WATCH));
    }

    @Test
    public void aWrongCodeOrACancelFailsTheActivation() throws Exception {
        Device phone = Device.phone();
        pairUntilTheCodeIsShown(phone);
        // The code entered does not match the one shown, so activation fails with 107, reported to
        // the app and sent to the watch as step 4.
        phone.controller.getContainerControl().forwardAuth("000000x", ActivationCallback.ActivationResult.Success);
        assertEquals("[activation, false, null, 107, null]", phone.told());
        assertEquals(107, activation(4).get("GDWear_error"));

        // The same app runs a second pairing from the prompt; cancelling with the right code also
        // ends in 107.
        InterDeviceSSPProtocol watch = pairUntilTheCodeIsShown(phone);
        phone.controller.getContainerControl().forwardAuth(watch.getValidationCode(),
                ActivationCallback.ActivationResult.Failure_UserCancelled);
        assertEquals("[activation, false, null, 107, null]", phone.told());
        assertEquals(107, activation(4).get("GDWear_error"));
    }
}
