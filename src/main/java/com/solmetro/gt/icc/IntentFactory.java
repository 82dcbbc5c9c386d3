package com.solmetro.gt.icc;

import android.content.Intent;
import android.net.Uri;

import com.solmetro.gt.ndkproxy.icc.IccJsonCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.CharArrayBuffer;
import org.json.JSONException;

/**
 * Builds and reads ICC intents. The message travels in the data URI
 * gdicc://CHANNEL/TYPE?m=JSON, where JSON is IccJsonCodec's request form: the receiver's address as
 * service-id, the message type as id, the protocol version, the channel as method and the parameters
 * that have a value.
 * The sender's address and its reply component travel in the CC and BCC extras.
 */
public final class IntentFactory {
    public static final String ACTION_ICC_COMMAND = "com.solmetro.gd.intent.action.ACTION_ICC_COMMAND";
    private static final String SCHEME = "gdicc";

    private IntentFactory() {
    }

    public static Intent createIntent() {
        return new Intent(ACTION_ICC_COMMAND);
    }

    public static boolean isIccIntent(Intent intent) {
        Uri data = intent.getData();
        return ACTION_ICC_COMMAND.equals(intent.getAction()) && data != null && SCHEME.equals(data.getScheme());
    }

    /** The message type: ACT_REQ, CON_REQ, FRONT, STREAM_PUSH, ... */
    public static String getAction(Uri data) {
        return data.getLastPathSegment();
    }

    public static String createUriString(String address, String channel, String messageType, String version,
            Map<String, ?> params) {
        HashMap<String, Object> values = new HashMap<String, Object>(params);
        values.values().removeAll(Collections.singleton(null));
        try {
            String message = IccJsonCodec.buildRequest(messageType, address, version, channel, values);
            return new Uri.Builder().scheme(SCHEME).authority(channel).appendPath(messageType)
                    .appendQueryParameter("m", message).build().toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Returns null for an intent that holds no readable ICC message. */
    @SuppressWarnings("unchecked")
    public static IntentInfo parse(Intent intent, String callingActivity) {
        String message = isIccIntent(intent) ? intent.getData().getQueryParameter("m") : null;
        CharArrayBuffer receiver = new CharArrayBuffer(32);
        CharArrayBuffer type = new CharArrayBuffer(16);
        CharArrayBuffer version = new CharArrayBuffer(8);
        ArrayList<Object> params = new ArrayList<Object>(1);
        try {
            if (message == null || !IccJsonCodec.parseMessageObject(message, receiver, type, version,
                    new CharArrayBuffer(0), new CharArrayBuffer(8), params, new ByteCounter(0))) {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
        IntentInfo info = new IntentInfo();
        info.sender = intent.getStringExtra(Intent.EXTRA_CC);
        info.receiver = receiver.toString();
        String replyComponent = intent.getStringExtra(Intent.EXTRA_BCC);
        info.fromId = replyComponent != null ? replyComponent : callingActivity;
        info.version = version.toString();
        info.command = type.toString();
        info.params = params.isEmpty() ? new HashMap<String, Object>() : (Map<String, Object>) params.get(0);
        return info;
    }
}
