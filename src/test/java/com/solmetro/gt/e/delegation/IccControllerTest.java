/*
 * Robolectric tests drive the inter-container controller that Icc.start returns, with the app's
 * own package acting as both sender and receiving container. Most tests register listeners that
 * append one formatted line per callback to the shared calls list. They then trigger a request
 * through a client API, wait with Icc.await until the expected lines arrive, and compare them as
 * strings. The started helper polls the shadow application for the next started activity. Tests
 * feed that intent to GDIccReceivingActivity by building the activity. Other tests cover refusal
 * of a second listener, the locked queue, unreadable intents, and a request racing the attachment
 * of its channel.
 */
package com.solmetro.gt.e.delegation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDIccReceivingActivity;
import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.cordova.example.MainActivity;
import com.solmetro.gt.Icc;
import com.solmetro.gt.icc.ActivationDelegationClientApi;
import com.solmetro.gt.icc.ActivationDelegationServerApi;
import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.icc.AuthDelegationClientApi;
import com.solmetro.gt.icc.ByteCounter;
import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.icc.IccServiceClientApi;
import com.solmetro.gt.icc.IccServiceServerApi;
import com.solmetro.gt.icc.IntentFactory;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccChannel;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The inter-container layer as the app's start brings it up; the app's own package is the other container. */
@RunWith(RobolectricTestRunner.class)
public class IccControllerTest {
    /**
     * Tests address requests to this package, so one process plays both the sending and the
     * receiving side.
     */
    private static final String SELF = "com.solmetro.gd.cordova.example";

    /**
     * Callbacks may append from threads other than the test thread, such as the request thread in
     * the last test, while the test reads size and contents; the copy-on-write list keeps those
     * reads consistent.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();

    /**
     * Records a result as the key's text, id, ok flag, code and message, separated by spaces, and
     * records a failure as the word failure followed by its code.
     */
    private AuthDelegateListener authListener() {
        return new AuthDelegateListener() {
            public void onAuthResult(byte[] key, String id, boolean ok, int code, String message) {
                // A null key becomes the literal text null, which the refusal case asserts as its
                // first word.
                calls.add((key == null ? null : new String(key)) + " " + id + " " + ok + " " + code + " " + message);
            }

            public void onFailure(int code) {
                calls.add("failure " + code);
            }
        };
    }

    /** A service client that gives its connection information only when information is set. */
    private class Client implements ClientListener {
        /**
         * Value that getInformation returns; false is what makes the auth request in
         * connectionRequestFailsWithoutConnectionInformation end in onFailure.
         */
        final boolean information;

        Client(boolean information) {
            this.information = information;
        }

        /**
         * Appends the text server-cert even when it returns false. The length 11 is that text's
         * byte count, so changing the text needs a matching length.
         */
        public boolean getInformation(String packageId, ByteArrayBuffer buffer, ByteArrayBuffer extra, ByteCounter number) {
            buffer.append("server-cert".getBytes(), 0, 11);
            return information;
        }

        public void onMessageReceived(String source, Bundle data, String[] attachments, String requestId) {
            // The request id printed here is compared with the id sendRequest returned in the
            // stream-socket test.
            calls.add("response " + source + " " + data.get("GDBundlePayLoad") + " " + requestId);
        }

        /**
         * The file hooks return false and the send hooks do nothing, because none of these tests
         * transfers files or checks send notifications.
         */
        public boolean onFileDataReceived(byte[] data, int length, String path, boolean last) {
            return false;
        }

        public boolean readFileChunk(byte[] buffer, ByteCounter size, String file, ByteCounter length, boolean first) {
            return false;
        }

        public void onMessageSent(String destination, String requestId, String[] attachments) {
        }

        public void onSendError(String destination, int code, String message, String requestId) {
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds, since the start can come from another thread. Each
     * returned intent is removed from the shadow's list, so two calls yield two successive starts.
     */
    private static Intent started() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        throw new AssertionError("no activity started");
    }

    @Test
    public void controllerComesUpWithTheAppAndReportsItsState() throws Exception {
        // Tests that use Icc.start pass true, except the locked-queue test, which passes false.
        IccController controller = Icc.start(true);
        // Access holds for the app's own package and not for a package the package manager does
        // not have.
        assertTrue(controller.hasAccess(SELF));
        assertFalse(controller.hasAccess("com.solmetro.notinstalled"));
        // The listener is added before the send, so the first transition is captured.
        controller.addStateListener(state -> calls.add("state " + state.getState()));
        controller.getActivationDelegationClient().sendActivationRequest(SELF, "data", null, null, null, null);
        // Waiting for the final state, not a count, means the whole transition list is compared
        // only once it has settled.
        Icc.await(() -> calls.contains("state 1"));
        // sent (4), then read on the receiving side (2) and held there, as no activation server is set (1)
        assertEquals("[state 4, state 2, state 1]", calls.toString());
    }

    @Test
    public void activationIsDelegatedToAnotherContainer() throws Exception {
        IccController controller = Icc.start(true);
        ActivationDelegationServerApi server = controller.getActivationDelegationServer();
        // In the assertion below, requester and id both come out as the app's package, followed by
        // the request's fields in send order.
        server.setResponseListener((requester, id, data, token, owner, scope, options) ->
                calls.add(requester + " " + id + " " + data + " " + token + " " + owner + " " + scope + " " + options));
        ActivationDelegationClientApi client = controller.getActivationDelegationClient();
        client.setResponseListener((result, data, token, id, delivered) ->
                calls.add(result + " " + data + " " + token + " " + id + " " + delivered));
        client.sendActivationRequest(SELF, "request", "nonce", "user@example.com", "apps", "none");
        Icc.await(() -> calls.size() == 1);
        assertEquals(SELF + " " + SELF + " request nonce user@example.com apps none", calls.get(0));

        // The response reaches the client listener as result 0, then user and key, then the app's
        // package and true for the delivered flag.
        server.sendActivationResponse(SELF, 0, "user@example.com", "access-key");
        Icc.await(() -> calls.size() == 2);
        assertEquals("0 user@example.com access-key " + SELF + " true", calls.get(1));
        try {
            // A second response listener on the same client must throw AlreadySetException.
            client.setResponseListener((result, data, token, id, delivered) -> { });
            fail("second listener accepted");
        } catch (AlreadySetException expected) {
        }
    }

    @Test
    public void authKeyIsDelegatedOrRefused() throws Exception {
        IccController controller = Icc.start(true);
        // A one-element array lets the lambda read a flag that the test flips between requests.
        boolean[] allow = {true};
        controller.getAuthDelegationServer().setAuthListener((source, key) -> {
            // The length is source.length() plus 4 for -key, which is the byte count for an ASCII
            // package name: this 31-character package gives 35 bytes.
            key.append((source + "-key").getBytes(), 0, source.length() + 4);
            return allow[0];
        });
        AuthDelegationClientApi client = controller.getAuthDelegationClient();
        client.setAuthListener(authListener());
        client.sendAuthRequest(SELF);
        Icc.await(() -> calls.size() == 1);
        // A granted request returns the key text with code 0 and a null message.
        assertEquals(SELF + "-key " + SELF + " true 0 null", calls.get(0));

        allow[0] = false;
        client.sendAuthRequest(SELF);
        Icc.await(() -> calls.size() == 2);
        // A refusal arrives through onAuthResult, not onFailure, with a null key, code 403 and the
        // message forbidden.
        assertEquals("null " + SELF + " false 403 forbidden", calls.get(1));
    }

    @Test
    public void connectionRequestFailsWithoutConnectionInformation() throws Exception {
        IccController controller = Icc.start(true);
        // The client's getInformation returns false, which makes the following auth request fail.
        controller.getIccServiceClient().applyConfig(new Client(false));
        AuthDelegationClientApi client = controller.getAuthDelegationClient();
        client.setAuthListener(authListener());
        client.sendAuthRequest(SELF);
        Icc.await(() -> calls.size() == 1);
        assertEquals("failure 4", calls.get(0));
        // Nothing was left to deliver, so the failure came before any intent went out.
        assertTrue(Icc.deliver().isEmpty());
    }

    @Test
    public void serviceRequestAndResponseTravelOverTheStreamSocket() throws Exception {
        IccController controller = Icc.start(true);
        IccServiceServerApi server = controller.getIccServiceServer();
        // The server records the request with its payload and comma-joined attachments. It then
        // answers from inside the callback, with payload printed, for the same request id.
        server.applyConfig(new ClientCallback() {
            public void onRequestReceived(String source, String service, String version, String method, Bundle params,
                    String[] attachments, String requestId) {
                calls.add("request " + source + " " + service + " " + version + " " + method + " "
                        + params.get("GDBundlePayLoad") + " " + String.join(",", attachments));
                Bundle result = new Bundle();
                result.putSerializable("GDBundlePayLoad", "printed");
                try {
                    server.sendResponse(source, result, null, null, requestId);
                } catch (Exception e) {
                    // A send failure would show up as an extra line and break the two-line wait
                    // below.
                    calls.add(e.toString());
                }
            }

            public boolean onFileDataReceived(byte[] data, int length, String path, boolean last) {
                return false;
            }

            public boolean readFileChunk(byte[] buffer, ByteCounter size, String file, ByteCounter length, boolean first) {
                return false;
            }

            public void onMessageSent(String destination, String requestId, String[] attachments) {
            }

            public void onError(String message) {
            }
        });
        IccServiceClientApi client = controller.getIccServiceClient();
        client.applyConfig(new Client(true));
        try {
            // A second applyConfig on the service client is refused, just as a second response
            // listener is.
            client.applyConfig(new Client(true));
            fail("second listener accepted");
        } catch (AlreadySetException expected) {
        }
        Bundle params = new Bundle();
        params.putSerializable("GDBundlePayLoad", "report");
        String requestId = client.sendRequest(SELF, "com.solmetro.print", "1.0.0.0", "print", params,
                new String[]{"data/report.pdf"}, null);
        // The request starts an activity whose intent carries a port. The test checks that this
        // port matches the connection registered under the app's receiving activity address.
        Intent push = started();
        assertEquals(IccChannel.findConnection(SELF + ".com.solmetro.gd.GDIccReceivingActivity").getPort(),
                IntentFactory.parse(push, null).params.get("port"));
        // Robolectric does not create started activities by itself, so building the receiving
        // activity with the pushed intent is what lets the request be read.
        Robolectric.buildActivity(GDIccReceivingActivity.class, push).create();

        Icc.await(() -> calls.size() == 2);
        assertEquals("request " + SELF + " com.solmetro.print 1.0.0.0 print report data/report.pdf", calls.get(0));
        assertEquals("response " + SELF + " printed " + requestId, calls.get(1));
    }

    @Test
    public void intentsArrivingWhileLockedWaitForTheUnlock() throws Exception {
        // Starting with false leaves the queue locked, as the assertions below confirm.
        IccController controller = Icc.start(false);
        controller.getIccServiceClient().sendMessage(SELF);
        Intent front = started();
        Robolectric.buildActivity(GDIccReceivingActivity.class, front).create();
        assertTrue(controller.isQueueLocked());
        assertEquals(6, controller.getState().getState());
        // While the queue is locked, feeding the same intent again is still accepted.
        assertTrue(controller.onIntentReceived(front, true, null));

        // activation requests are never held
        controller.getActivationDelegationServer().setResponseListener((requester, id, data, token, owner, scope,
                options) -> calls.add("activation " + id));
        controller.getActivationDelegationClient().sendActivationRequest(SELF, null, null, null, null, null);
        // Calls Icc.deliver every 20 ms until the activation listener records a line, failing once
        // 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; calls.isEmpty(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            Icc.deliver();
        }
        // The activation went through, yet the earlier held intent is still queued.
        assertFalse(controller.isQueueEmpty());

        // Draining the main looper runs the pending unlock, which starts MainActivity and leaves
        // the queue empty and unlocked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(controller.isQueueEmpty());
        assertFalse(controller.isQueueLocked());
    }

    @Test
    public void unreadableIntentResetsTheState() throws Exception {
        IccController controller = Icc.start(true);
        controller.addStateListener(state -> calls.add("state " + state.getState()));
        // The data URI carries a message the controller cannot read, and EXTRA_CC names the
        // sender.
        Intent intent = IntentFactory.createIntent().setData(Uri.parse("gdicc://sc2/CON_REQ?m=broken"));
        intent.putExtra(Intent.EXTRA_CC, SELF);
        assertFalse(controller.onIntentReceived(intent, false, null));
        Icc.await(() -> calls.contains("state 0"));
        assertEquals("[state 2, state 0]", calls.toString());

        // an intent with the ICC action but no message, nor the sender's extras
        assertFalse(controller.onIntentReceived(IntentFactory.createIntent(), false, null));
        // Four lines means the second intent went through the same two transitions.
        Icc.await(() -> calls.size() == 4);
        assertEquals("[state 2, state 0, state 2, state 0]", calls.toString());
    }

    @Test
    public void intentsHeldBeforeTheEngineIsUpWaitForIt() throws Exception {
        IccController controller;
        // A FRONT message to the app's receiving activity, with an empty parameter map, built by
        // the same factory whose output the controller reads.
        Intent front = IntentFactory.createIntent().setData(Uri.parse(IntentFactory.createUriString(
                SELF + ".com.solmetro.gd.GDIccReceivingActivity", "sc2", "FRONT", "1", new HashMap<String, Object>())));
        front.putExtra(Intent.EXTRA_CC, SELF);
        // the engine's start waits for the connection registry, held here
        synchronized (Class.forName("com.solmetro.gt.ndkproxy.icc.IccConnectionRegistrar")) {
            // App.create runs while the registry class is locked, so the engine's start blocks and
            // the intent is queued instead of handled.
            App.create();
            controller = GDAndroid.getInstance().getIccController();
            assertTrue(controller.onIntentReceived(front, true, null));
            // Processing pending requests before the engine is up leaves the intent queued.
            controller.processPendingRequests();
            assertFalse(controller.isQueueEmpty());
        }
        // Once the lock is released the engine comes up, and the held intent starts MainActivity.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(controller.isQueueEmpty());
    }

    @Test
    public void activationRequestMadeWhileTheChannelIsAttachedIsSent() throws Exception {
        IccController controller = Icc.start(true);
        controller.getActivationDelegationServer().setResponseListener((requester, id, data, token, owner, scope,
                options) -> calls.add(id + " " + data));
        // A fresh client with no channel set, so its first send takes the saving-for-later path.
        ActivationDelegationClient client = new ActivationDelegationClient();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch attached = new CountDownLatch(1);
        // The original stream is kept so the finally block can restore it for later logging.
        PrintStream log = ShadowLog.stream;
        // the request, having found no channel yet, is held at its log line while the channel is attached
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("sendActivationRequest() saving for later")) {
                    held.countDown();
                    try {
                        attached.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        try {
            // The request runs on its own thread so that the test thread can attach the channel
            // while the request is paused.
            Thread request = new Thread(() -> {
                try {
                    client.sendActivationRequest(SELF, "data", null, null, null, null);
                } catch (ServicesException e) {
                    calls.add(e.toString());
                }
            });
            request.start();
            held.await();
            client.setIccManager(IccChannel.getInstance());
            attached.countDown();
            // Joining ensures the request has finished before the log stream is restored.
            request.join();
        } finally {
            ShadowLog.stream = log;
        }
        Icc.await(() -> !calls.isEmpty());
        // The held request reached the server with its data, so a channel attached between the
        // check and the save does not lose it.
        assertEquals(SELF + " data", calls.get(0));
    }
}
