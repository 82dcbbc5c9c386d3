package com.solmetro.gt.wearsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.solmetro.gt.Icc;
import com.solmetro.gt.icc.IntentFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for Play services (the app on a device that the wearable client library binds to) at
 * the client calls the wear layer makes, while present: the client connects, this device is node
 * "phone" with one watch, "watch", connected; what the app sends is kept for the test, and the
 * watch's messages and peer events reach the app's listener service as Play services delivers them.
 * Absent (the default), the library's own connect runs. The shadows are set for every test in
 * robolectric.properties: a sandbox of its own could not load the runtime's native library, which
 * the other tests' sandbox holds.
 */
public final class PlayServices {
    public static final String PHONE = "phone";
    public static final String WATCH = "watch";
    /** The app's address for the watch, and the watch app's address for the phone. */
    public static final String TO_WATCH = WearAddressUtil.addNodeId("com.solmetro.gd.cordova.example", WATCH);
    public static final String TO_PHONE = WearAddressUtil.addNodeId("com.solmetro.gd.cordova.example", PHONE);

    /** A message the app sent: the node, the path and the data. */
    public static final class Sent {
        public final String node;
        public final String path;
        public final DataMap data;

        Sent(String node, String path, DataMap data) {
            this.node = node;
            this.path = path;
            this.data = data;
        }

        /** The parameters of the ICC message it carries. */
        public Map<String, Object> params() {
            Intent intent = IntentFactory.createIntent().setData(Uri.parse(data.getString("GDWEAR_Intent_Payload")));
            return IntentFactory.parse(intent, null).params;
        }
    }

    private static final LinkedBlockingQueue<Sent> SENT = new LinkedBlockingQueue<Sent>();
    public static volatile boolean present;

    private PlayServices() {
    }

    public static void reset() {
        present = false;
        SENT.clear();
    }

    /** The next message the app sends on that path, while the app runs. */
    public static Sent sent(String path) throws Exception {
        Sent[] next = new Sent[1];
        Icc.await(() -> (next[0] = SENT.poll()) != null);
        assertEquals(path, next[0].path);
        return next[0];
    }

    /** Delivers what the watch's own layer classes sent (to the phone) to the app, as from the watch. */
    public static void relay() {
        for (Sent sent; (sent = SENT.poll()) != null; ) {
            assertEquals(PHONE, sent.node);
            fromWatch(sent.path, sent.data);
        }
    }

    /** Delivers the watch's message to the app's listener service. */
    public static void fromWatch(final String path, DataMap map) {
        final byte[] data = map.toByteArray();
        service().get().onMessageReceived(new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }

            public String getSourceNodeId() {
                return WATCH;
            }
        });
    }

    /** The watch's ICC message of that type, as its SideChannelSignaller sends it to the phone. */
    public static void fromWatch(String path, String type, Map<String, Object> params) {
        params.put("GDWEAR_sending_node", WATCH);
        DataMap map = new DataMap();
        map.putString("GDWEAR_Intent_Payload", IntentFactory.createUriString(TO_PHONE, "sc2", type, "1", params));
        map.putString("GDWEAR_Intent_Extra_Title", TO_PHONE);
        map.putString("GDWEAR_Intent_Extra_CC", "!!GDWEAR!!com.solmetro.gd.cordova.example");
        fromWatch(path, map);
    }

    public static void watchConnected(boolean connected) {
        if (connected) {
            service().get().onPeerConnected(node(WATCH));
        } else {
            service().get().onPeerDisconnected(node(WATCH));
        }
    }

    private static ServiceController<GTWearInterDeviceListenService> service() {
        return Robolectric.buildService(GTWearInterDeviceListenService.class).create();
    }

    private static Node node(final String id) {
        return new Node() {
            public String getId() {
                return id;
            }

            public String getDisplayName() {
                return id;
            }

            public boolean isNearby() {
                return true;
            }
        };
    }

    /** The answer to every call: success, this node, the watch connected. */
    private static final class Answer implements NodeApi.GetLocalNodeResult, NodeApi.GetConnectedNodesResult,
            MessageApi.SendMessageResult {
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        public Node getNode() {
            return node(PHONE);
        }

        public List<Node> getNodes() {
            return Collections.singletonList(node(WATCH));
        }

        public int getRequestId() {
            return 1;
        }
    }

    private static <R extends Result> PendingResult<R> done(final R result) {
        return new PendingResult<R>() {
            public R await() {
                return result;
            }

            public R await(long time, TimeUnit unit) {
                return result;
            }

            public void cancel() {
            }

            public boolean isCanceled() {
                return false;
            }

            public void setResultCallback(ResultCallback<? super R> callback) {
                callback.onResult(result);
            }

            public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
                callback.onResult(result);
            }
        };
    }

    /** The client that GoogleApiClient.Builder builds. */
    @Implements(className = Client.NAME)
    public static class ShadowClient {
        @RealObject
        private Object client;

        @Implementation
        protected ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return present ? ConnectionResult.RESULT_SUCCESS : reflector(Client.class, client).blockingConnect(time, unit);
        }

        @Implementation
        protected void disconnect() {
            if (!present) {
                reflector(Client.class, client).disconnect();
            }
        }
    }

    @ForType(className = Client.NAME)
    interface Client {
        String NAME = "com.google.android.gms.common.api.internal.zaar";

        @Direct
        ConnectionResult blockingConnect(long time, TimeUnit unit);

        @Direct
        void disconnect();
    }

    /** Wearable.NodeApi. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzfp")
    public static class ShadowNodeApi {
        @Implementation
        protected PendingResult<NodeApi.GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
            return done(new Answer());
        }

        @Implementation
        protected PendingResult<NodeApi.GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            return done(new Answer());
        }
    }

    /** Wearable.MessageApi. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzfc")
    public static class ShadowMessageApi {
        @Implementation
        protected PendingResult<MessageApi.SendMessageResult> sendMessage(GoogleApiClient client, String node,
                String path, byte[] data) {
            SENT.add(new Sent(node, path, DataMap.fromByteArray(data)));
            return done(new Answer());
        }
    }
}
