// Stand-in for the runtime's ICC engine (IccChannel), which drives a native library that is not
// part of this project. It keeps the ICC state and its listeners, the connections, the crypto maps
// and the listeners the layer registers; it runs the layer's own tasks (RequestSendTask,
// ResponseSendTask, StateUpdateTask, IccSideChannelTask) on the engine thread that IccService
// starts, and hands each received message to the listener registered for its type, or queues it
// while there is none. Messages to or from a wear address go through the InterDeviceManager.
// Between apps on this device, service requests and responses travel over the connection's
// STREAM_PUSH socket; sendMessage brings an app to the front.
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Base64;

import com.solmetro.gt.e.delegation.IccController;
import com.solmetro.gt.icc.ActivationListener;
import com.solmetro.gt.icc.ActivationParams;
import com.solmetro.gt.icc.ActivationServerListener;
import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.icc.AuthServerListener;
import com.solmetro.gt.icc.ByteCounter;
import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.icc.ControllerListener;
import com.solmetro.gt.icc.IccStateHolder;
import com.solmetro.gt.icc.IccStateListener;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.messaging.InterDeviceManager;
import com.solmetro.gt.messaging.TaskQueue;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;
import com.solmetro.gt.wear.InstalledAppResult;
import com.solmetro.gt.wearsupport.WearAddressUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IccChannel {
    private static final String TAG = IccChannel.class.getSimpleName();
    private static IccChannel instance;
    private static final Map<String, GTContainerCrypto> cryptoMap = new HashMap<String, GTContainerCrypto>();
    private static final Map<String, GTContainerCrypto> previousCryptoMap = new HashMap<String, GTContainerCrypto>();

    private final Context context;
    private final IccService service = new IccService();
    private final CountDownLatch started = new CountDownLatch(1);
    private final IccStateHolder state = new IccStateHolder();
    private final Set<IccStateListener> stateListeners = new CopyOnWriteArraySet<IccStateListener>();
    private IccController controller;
    private SideChannelSignaller signaller;
    private InterDeviceManager interDeviceManager;
    private int requestCounter;
    private ActivationListener activationListener;
    private ActivationServerListener activationServerListener;
    private AuthDelegateListener authDelegateListener;
    private AuthServerListener authServerListener;
    private ClientListener clientListener;
    private ClientCallback clientCallback;

    private IccChannel(Context context) {
        this.context = context;
    }

    /** Starts a new engine for the app, on its own thread, and returns once that thread runs. */
    public static IccChannel getInstance(Context context, ControllerListener listener) {
        IccChannel channel = new IccChannel(context);
        instance = channel;
        cryptoMap.clear();
        previousCryptoMap.clear();
        IccConnectionRegistrar.getInstance().clear();
        channel.service.blackStart();
        boolean interrupted = false;
        while (channel.started.getCount() > 0) {
            try {
                channel.started.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return channel;
    }

    public static IccChannel getInstance() {
        return instance;
    }

    public static IccChannel instance() {
        return instance;
    }

    void onStarted() {
        GTLog.log(16, TAG, "engine started");
        started.countDown();
    }

    public Messenger getMessenger() {
        return service.messenger;
    }

    public static IccConnection getConnection(String packageId, String packageName) {
        IccConnection connection = findConnection(packageId);
        return connection != null ? connection : findConnection(packageName);
    }

    public static IccConnection findConnection(String key) {
        return (IccConnection) IccConnectionRegistrar.getInstance().get(key);
    }

    @SuppressWarnings("unchecked")
    public IccConnection createConnection(String key, boolean client) {
        IccConnection connection = new IccConnection(key);
        IccConnectionRegistrar.getInstance().put(key, connection);
        return connection;
    }

    public static Map<String, GTContainerCrypto> getCryptoMap() {
        return cryptoMap;
    }

    public static Map<String, GTContainerCrypto> getPreviousCryptoMap() {
        return previousCryptoMap;
    }

    public void setController(IccController controller) {
        this.controller = controller;
    }

    public void setPendingTag(String tag) {
        GTLog.log(16, TAG, "pending tag " + tag);
    }

    public void setSideChannelSignaller(SideChannelSignaller signaller) {
        this.signaller = signaller;
    }

    public void setInterDeviceManager(InterDeviceManager manager) {
        interDeviceManager = manager;
    }

    // ---- state

    public IccStateHolder getState() {
        return state;
    }

    /** Every state listener is told the new state on the engine thread. */
    public void setState(int newState) {
        state.setState(newState);
        for (IccStateListener listener : stateListeners) {
            IccStateHolder update = new IccStateHolder();
            update.setState(newState);
            post(new StateUpdateTask(listener, update));
        }
    }

    public void addStateListener(IccStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(IccStateListener listener) {
        stateListeners.remove(listener);
    }

    public boolean isListenerRegistered(IccStateListener listener) {
        return stateListeners.contains(listener);
    }

    // ---- listeners: each can be set once; null leaves it as it is

    private static <T> T once(T current, T listener) throws AlreadySetException {
        if (current != null && listener != null && current != listener) {
            throw new AlreadySetException();
        }
        return listener != null ? listener : current;
    }

    public void setActivationListener(ActivationListener listener) throws AlreadySetException {
        activationListener = once(activationListener, listener);
    }

    public void setActivationServerListener(ActivationServerListener listener) throws AlreadySetException {
        activationServerListener = once(activationServerListener, listener);
    }

    public void setAuthDelegateListener(AuthDelegateListener listener) throws AlreadySetException {
        authDelegateListener = once(authDelegateListener, listener);
    }

    public void setAuthServerListener(AuthServerListener listener) throws AlreadySetException {
        authServerListener = once(authServerListener, listener);
    }

    public void setClientListener(ClientListener listener) throws AlreadySetException {
        clientListener = once(clientListener, listener);
    }

    public void setClientCallback(ClientCallback listener) throws AlreadySetException {
        clientCallback = once(clientCallback, listener);
    }

    // ---- sending

    /** Asks the app at requestId's address to activate this app; the other five go as parameters. */
    public void sendActivationRequest(String requestId, String requestData, String requestToken, String requestOwner,
            String requestScope, String requestOptions) throws ServicesException {
        InstalledAppResult target = resolve(requestId);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("requestData", requestData);
        params.put("requestToken", requestToken);
        params.put("requestOwner", requestOwner);
        params.put("requestScope", requestScope);
        params.put("requestOptions", requestOptions);
        post(new RequestSendTask(target.getPackageName(), target.getActivityName(), "ACT_REQ", requestId, false, false,
                params, signaller, null, null));
    }

    /** Answers the activation request of the app at the requester's address. */
    public void sendActivationResponse(String requester, int result, String responseData, String activationToken)
            throws ServicesException {
        IccSession session = SessionRegistrar.getInstance().getSession(requester);
        if (session == null) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("requestId", session.getRequestId());
        params.put("result", result);
        params.put("responseData", responseData);
        params.put("activationToken", activationToken);
        post(new ResponseSendTask(requester, requester, "ACT_RESP", params, signaller));
    }

    /** Sends a connection request to the app at the address, asking for its auth key when authorize is set. */
    public void sendAuthRequest(String address, boolean isReply, boolean authorize, boolean connect,
            Map<String, Object> extras, ClientListener fetcher) throws ServicesException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (extras != null) {
            params.putAll(extras);
        }
        params.put("authorize", authorize);
        if (WearAddressUtil.isGdWearAddress(address)) {
            interDeviceManager.processSendRequest(address, "CON_REQ", isReply, authorize, params, authDelegateListener);
            return;
        }
        InstalledAppResult target = resolve(address);
        post(new RequestSendTask(target.getPackageName(), target.getActivityName(), "CON_REQ", address, connect,
                authorize, params, signaller, fetcher != null ? fetcher : clientListener, authDelegateListener));
    }

    /** Sends a service request; the response reaches the client listener with the id returned. */
    public String sendRequest(String address, String serviceId, String version, String method, Bundle params,
            String[] attachments, ActivationParams.AuthCallback callback) throws ServicesException {
        if (WearAddressUtil.isGdWearAddress(address)) {
            return interDeviceManager.requestAuth(address, serviceId, version, method, params, attachments, callback);
        }
        InstalledAppResult target = resolve(address);
        String requestId = address + "_" + (++requestCounter);
        String line;
        try {
            line = encode(IccJsonCodec.buildRequest(requestId, serviceId, version, method, payload(params)), attachments);
        } catch (JSONException e) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
        }
        String packageId = packageId(target);
        IccConnection connection = findConnection(packageId);
        if (connection == null) {
            connection = createConnection(packageId, true);
            post(new RequestSendTask(target.getPackageName(), target.getActivityName(), "STREAM_PUSH", requestId,
                    false, false, null, signaller, clientListener, null));
        }
        connection.send(line);
        return requestId;
    }

    /** Sends the response to a service request from the app at the address. */
    public void sendResponse(String address, Bundle params, ActivationParams.AuthCallback callback,
            String[] attachments, String requestId) throws ServicesException {
        if (WearAddressUtil.isGdWearAddress(address)) {
            interDeviceManager.sendBundle(address, params, attachments, requestId);
            return;
        }
        IccConnection connection = findConnection(address);
        if (connection == null) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
        }
        try {
            connection.send(encode(IccJsonCodec.buildResult(requestId, payload(params)), attachments));
        } catch (JSONException e) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
        }
    }

    /** Brings the app at the address to the front. */
    public void sendMessage(String address) throws ServicesException {
        InstalledAppResult target = resolve(address);
        post(new RequestSendTask(target.getPackageName(), target.getActivityName(), "FRONT", address, false, false,
                null, signaller, null, null));
    }

    // ---- receiving

    public void processIntent(Intent intent, ComponentName component) {
        post(new IccSideChannelTask(intent, this, component, signaller));
    }

    /** Holds a message that no listener takes yet in the controller's queue. */
    public void queueIntent(Intent intent, ComponentName component) {
        controller.queueIntent(intent, component);
        setState(1);
    }

    /** Hands a received message on; false when no listener takes it yet. */
    public boolean handleMessage(String from, String to, String fromId, String version, String type,
            Map<String, Object> params) {
        GTLog.log(16, TAG, "handleMessage " + type + " from " + from + " to " + to);
        boolean handled = WearAddressUtil.isGdWearAddress(from) || WearAddressUtil.isGdWearAddress(to)
                ? handleWearMessage(from, fromId, type, params)
                : handleLocalMessage(from, fromId, type, params);
        if (handled) {
            setState(0);
        }
        return handled;
    }

    private boolean handleWearMessage(String from, String fromId, String type, Map<String, Object> params) {
        if ("CON_REQ".equals(type)) {
            return interDeviceManager.processConReq(authServerListener, from, fromId, from, params);
        } else if ("CON_RESP".equals(type)) {
            interDeviceManager.processConResp(authDelegateListener, from, params);
        } else if ("SUB_ACT".equals(type)) {
            return interDeviceManager.processSubContainerActivation(from, fromId, params);
        } else if ("CONTROL_MESSAGE".equals(type)) {
            interDeviceManager.onIntentControlMessage(params);
        }
        return true;
    }

    private boolean handleLocalMessage(String from, String fromId, String type, Map<String, Object> params) {
        if ("ACT_REQ".equals(type)) {
            if (activationServerListener == null) {
                return false;
            }
            String requestId = (String) params.get("requestId");
            SessionRegistrar.getInstance().unregister(from);
            try {
                SessionRegistrar.getInstance().register(from, new IccSession(from, requestId));
            } catch (SessionRegistrar.DuplicateSessionException e) {
                return false;
            }
            activationServerListener.onActivationRequest(from, requestId, (String) params.get("requestData"),
                    (String) params.get("requestToken"), (String) params.get("requestOwner"),
                    (String) params.get("requestScope"), (String) params.get("requestOptions"));
        } else if ("ACT_RESP".equals(type)) {
            if (activationListener == null) {
                return false;
            }
            activationListener.onActivationResponse((Integer) params.get("result"), (String) params.get("responseData"),
                    (String) params.get("activationToken"), (String) params.get("requestId"), true);
        } else if ("CON_REQ".equals(type)) {
            IccConnection connection = createConnection(from, false);
            connection.clientCert = (byte[]) params.get("clientCert");
            if (Boolean.TRUE.equals(params.get("authorize"))) {
                answerAuthRequest(from, fromId, params);
            }
        } else if ("CON_RESP".equals(type)) {
            if (authDelegateListener == null) {
                return false;
            }
            String requestId = params.containsKey("requestId") ? (String) params.get("requestId") : from;
            if (params.get("code") != null) {
                authDelegateListener.onAuthResult(null, requestId, false, (Integer) params.get("code"),
                        (String) params.get("message"));
                return true;
            }
            GTContainerCrypto crypto = null;
            try {
                crypto = cryptoMap.get(packageId(resolve(from)));
            } catch (ServicesException e) {
                GTLog.log(12, TAG, "CON_RESP from an unknown app " + from);
            }
            byte[] authKey = crypto == null ? null : IccMessageUtil.decryptWithAuthKey(crypto,
                    (byte[]) params.get("clientPublic"), (byte[]) params.get("securePackage"));
            authDelegateListener.onAuthResult(authKey, requestId, authKey != null, authKey != null ? 0 : -1,
                    authKey != null ? null : "Failed to extract Auth Key");
        } else if ("STREAM_PUSH".equals(type)) {
            if (clientCallback == null) {
                return false;
            }
            createConnection(from, false).connect((Integer) params.get("port"));
        } else if ("FRONT".equals(type)) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launch);
        }
        return true;
    }

    /**
     * The auth key that the auth server listener gives for the requester goes back encrypted with
     * the key both sides derive from their public keys; a refusal goes back as an auth error.
     */
    private void answerAuthRequest(String from, String fromId, Map<String, Object> params) {
        ByteArrayBuffer authKey = new ByteArrayBuffer(64);
        if (authServerListener == null || !authServerListener.retrieveAuthKey(from, authKey)) {
            IccMessageUtil.sendAuthErrorMessage(signaller, from, from, fromId, authServerListener == null ? 503 : 403,
                    authServerListener == null ? "Auth delegation currently unavailable" : "forbidden");
            return;
        }
        HashMap<String, Object> reply = new HashMap<String, Object>();
        reply.put("requestId", params.get("requestId"));
        try {
            GTContainerCrypto crypto = new GTContainerCrypto();
            crypto.setRemotePublicKey((byte[]) params.get("serverPublic"));
            JSONObject secure = new JSONObject();
            secure.put("authKey", Base64.encodeToString(authKey.toByteArray(), Base64.DEFAULT));
            reply.put("clientPublic", crypto.getPublicKey());
            reply.put("securePackage", crypto.encryptDataUsingDerivedKey(secure.toString().getBytes(),
                    crypto.getDerivedKey()));
        } catch (Exception e) {
            IccMessageUtil.sendAuthErrorMessage(signaller, from, from, fromId, 500, e.getMessage());
            return;
        }
        signaller.sendSideChannelData(from, from, fromId, "sc2", "1", "CON_RESP", reply);
    }

    /** A service request or response read from a connection's socket. */
    void receive(final IccConnection connection, final String line) {
        post(new Runnable() {
            public void run() {
                CharArrayBuffer serviceId = new CharArrayBuffer(32);
                CharArrayBuffer requestId = new CharArrayBuffer(32);
                CharArrayBuffer version = new CharArrayBuffer(8);
                CharArrayBuffer method = new CharArrayBuffer(32);
                ArrayList<Object> payload = new ArrayList<Object>(1);
                String[] attachments;
                try {
                    JSONObject message = new JSONObject(line);
                    IccJsonCodec.parseMessageObject(message.getString("message"), serviceId, requestId, version,
                            new CharArrayBuffer(0), method, payload, new ByteCounter(0));
                    JSONArray files = message.getJSONArray("attachments");
                    attachments = new String[files.length()];
                    for (int i = 0; i < attachments.length; i++) {
                        attachments[i] = files.getString(i);
                    }
                } catch (JSONException e) {
                    GTLog.log(12, TAG, "receive() unreadable message: " + e.getMessage());
                    return;
                }
                Bundle data = null;
                Serializable object = IccMessageUtil.extractSerializable(payload);
                if (object != null) {
                    data = new Bundle();
                    data.putString("GDServicesBundleTypeKey", "GDBundleTypeObject");
                    data.putSerializable("GDBundlePayLoad", object);
                }
                if (!serviceId.isEmpty()) {
                    clientCallback.onRequestReceived(connection.getPackageName(), serviceId.toString(),
                            version.toString(), method.toString(), data, attachments, requestId.toString());
                } else {
                    clientListener.onMessageReceived(connection.getPackageName(), data, attachments,
                            requestId.toString());
                }
            }
        });
    }

    // ---- helpers

    private InstalledAppResult resolve(String address) throws ServicesException {
        InstalledAppResult target = address == null ? null : signaller.canSendSideChannelData(address);
        if (target == null || !target.isInstalled()) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND);
        }
        return target;
    }

    /** The key RequestSendTask files a target's connection and crypto under. */
    private static String packageId(InstalledAppResult target) {
        String activity = target.getActivityName();
        return activity.indexOf(target.getPackageName()) != -1 ? activity : target.getPackageName() + '.' + activity;
    }

    private static Object payload(Bundle params) {
        return params == null ? null : params.get("GDBundlePayLoad");
    }

    private static String encode(String message, String[] attachments) throws JSONException {
        JSONObject line = new JSONObject();
        line.put("message", message);
        line.put("attachments", new JSONArray(attachments == null ? new ArrayList<String>() : Arrays.asList(attachments)));
        return line.toString();
    }

    private void post(Runnable task) {
        TaskQueue.queueTask(service.messenger, task);
    }
}
