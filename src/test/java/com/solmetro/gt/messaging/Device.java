/*
 * Implements the app-side callbacks the inter-device layer calls: main and sub container, auth
 * server and delegate, service client and service server. Each callback appends one line, the
 * Arrays.toString of its name and arguments, to the told queue. told() waits for and removes the
 * next line, so tests read calls in order. phone() clears the layer's process-wide instances,
 * starts the controller and registers the object in four roles, with the watch as its remote
 * device. Tests set sequence numbers, outgoing file contents and the locked flag directly through
 * public fields.
 */
package com.solmetro.gt.messaging;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.Icc;
import com.solmetro.gt.e.delegation.IccController;
import com.solmetro.gt.icc.ActivationResult;
import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.icc.AuthServerListener;
import com.solmetro.gt.icc.ByteCounter;
import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.icc.MainContainer;
import com.solmetro.gt.icc.SubContainer;
import com.solmetro.gt.messaging.dispatch.InterDeviceMessenger;
import com.solmetro.gt.wearsupport.PlayServices;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.util.ByteArrayBuffer;

/**
 * What an app hands to the inter-device layer: its container (main on the phone, sub on the
 * watch), the auth key it gives, its service client and server callbacks. It tells the test each
 * call, one line each.
 */
public final class Device implements MainContainer, SubContainer, AuthServerListener, AuthDelegateListener,
        ClientListener, ClientCallback {
    /** The link key the pair shares once activated, and the app's auth key. */
    public static final String LINK_KEY = Base64.encodeToString("link key of the pair".getBytes(), Base64.DEFAULT);
    public static final String AUTH_KEY = "auth key of the app";

    /**
     * Filled from whatever thread the layer calls back on, and drained by told().
     */
    public final LinkedBlockingQueue<String> told = new LinkedBlockingQueue<String>();
    /**
     * Last stored sequence number for each device id; read and written under this object's lock.
     */
    public final Map<String, Integer> sequence = new HashMap<String, Integer>();
    /**
     * Contents that readFileChunk hands out, keyed by file name.
     */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * Volatile because the layer can read the flag on its own threads while a test changes it.
     */
    public volatile boolean locked;
    public IccController controller;
    private final String remote;

    public Device(String remote) {
        this.remote = remote;
    }

    /** Starts the app, the phone, with a fresh inter-device layer, and hands it this side. */
    public static Device phone() throws Exception {
        // Clearing first keeps a previous test's manager and messenger from being reused.
        forget();
        Device phone = new Device(PlayServices.WATCH);
        phone.controller = Icc.start(true);
        // set once the layer's start has ended: a main container set before it would be told to
        // prompt the watches to authenticate again
        phone.controller.getAuthDelegationServer().setAuthListener(phone);
        phone.controller.getContainerControl().setSubContainerListener(phone);
        phone.controller.getIccServiceClient().applyConfig(phone);
        phone.controller.getIccServiceServer().applyConfig(phone);
        return phone;
    }

    /** Drops what the layer keeps for the process, so the next start makes it afresh. */
    public static void forget() throws ReflectiveOperationException {
        // The static instance fields of the manager and the messenger are cleared by reflection.
        Object[][] fields = {{InterDeviceManager.class, "instance"}, {InterDeviceMessenger.class, "instance"}};
        for (Object[] name : fields) {
            Field field = ((Class<?>) name[0]).getDeclaredField((String) name[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The next call the app made on this side, while the app runs. */
    public String told() throws Exception {
        String[] next = new String[1];
        // Polls until a line is available, passing it out through the array because the lambda
        // cannot assign a local variable.
        Icc.await(() -> (next[0] = told.poll()) != null);
        return next[0];
    }

    private void tell(Object... call) {
        told.add(Arrays.toString(call));
    }

    private static Object payload(Bundle data) {
        return data == null ? null : data.get("GDBundlePayLoad");
    }

    public synchronized int getSequenceNumber(String deviceId) {
        // A device with no stored number starts at 0.
        return sequence.containsKey(deviceId) ? sequence.get(deviceId) : 0;
    }

    public synchronized void setSequenceNumber(String deviceId, int number) {
        sequence.put(deviceId, number);
    }

    public boolean isSubContainerAllowed() {
        return true;
    }

    public String getSubContainerPolicy() {
        return "sub-container policy";
    }

    public String getRemoteDeviceId() {
        return remote;
    }

    public String getLinkKey(String deviceId) {
        // Only the paired remote device gets the link key; any other id gets null.
        return remote.equals(deviceId) ? LINK_KEY : null;
    }

    public boolean isLocked() {
        return locked;
    }

    public void promptUserToAcceptValidationCode(String code) {
        tell("prompt", code);
    }

    public void onActivationResult(boolean success, String linkKey, int code, ActivationResult result) {
        // The result is reduced to its device id and sender, or null when absent.
        tell("activation", success, linkKey, code, result == null ? null : result.deviceId + " " + result.sender);
    }

    public boolean retrieveAuthKey(String source, ByteArrayBuffer key) {
        // Appends every byte of the key; the character length equals the byte count because the
        // text is ASCII.
        key.append(AUTH_KEY.getBytes(), 0, AUTH_KEY.length());
        return true;
    }

    public void onAuthResult(byte[] key, String requestId, boolean success, int code, String message) {
        tell("auth", key == null ? null : new String(key), success, code, message);
    }

    public void onFailure(int code) {
        tell("failure", code);
    }

    public boolean getInformation(String packageId, ByteArrayBuffer information, ByteArrayBuffer extra,
            ByteCounter number) {
        // Never supplies connection information.
        return false;
    }

    public void onRequestReceived(String source, String serviceId, String version, String method, Bundle params,
            String[] attachments, String requestId) {
        tell("request", source, serviceId, version, method, payload(params), Arrays.toString(attachments), requestId);
    }

    public void onMessageReceived(String source, Bundle data, String[] attachments, String requestId) {
        tell("response", source, payload(data), requestId);
    }

    public boolean onFileDataReceived(byte[] data, int length, String path, boolean last) {
        // Records the chunk as text, with its path and last flag, and accepts it.
        tell("file", path, new String(data, 0, length), last);
        return true;
    }

    public boolean readFileChunk(byte[] buffer, ByteCounter chunkSize, String file, ByteCounter fileLength,
            boolean first) {
        // Hands over the whole file as one chunk, whatever first says, setting chunk size and file
        // length both to its size; buffer must be at least that large.
        byte[] data = files.get(file);
        System.arraycopy(data, 0, buffer, 0, data.length);
        chunkSize.set(data.length);
        fileLength.set(data.length);
        return true;
    }

    public void onMessageSent(String destination, String requestId, String[] attachments) {
        tell("sent", destination, requestId);
    }

    public void onSendError(String destination, int code, String message, String requestId) {
        // Only the code and message are recorded; destination and request id are left out.
        tell("send error", code, message);
    }

    public void onError(String message) {
        tell("error", message);
    }
}
