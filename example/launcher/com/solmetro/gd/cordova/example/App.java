package com.solmetro.gd.cordova.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/**
 * The example app started under Robolectric, with the JavaScript side of the Cordova bridge: calls
 * go through the app's PluginManager.exec as cordova.exec sends them, and callbacks are read back
 * from the bridge's message queue as cordova.js reads them.
 */
public class App {
    /** One callback: its status, whether the callback is kept, and its message as sent. */
    public static class Result {
        public final String status;
        public final boolean keep;
        public final String message;

        Result(String status, boolean keep, String message) {
            this.status = status;
            this.keep = keep;
            this.message = message;
        }

        public boolean ok() {
            return "OK".equals(status) || "NO_RESULT".equals(status);
        }

        @Override
        public String toString() {
            return status + (keep ? " (kept)" : "") + ": " + message;
        }
    }

    public final MainActivity activity;
    private final NativeToJsMessageQueue queue;
    private final Map<String, List<Result>> results = new HashMap<String, List<Result>>();
    private final Map<String, Integer> returned = new HashMap<String, Integer>();
    private int nextCallbackId;
    /** The callback id of the last call sent. */
    public String lastCallbackId;

    private App(MainActivity activity) throws ReflectiveOperationException {
        this.activity = activity;
        String url = loadedUrl();
        if (url != null) {
            // The page shows as on a device: its web view reports the load started and finished,
            // which ends Cordova's load timeout (else an error dialog comes 20 s later). Starting
            // resets the bridge, so this comes before the bridge mode is set.
            WebView view = (WebView) webView().getView();
            WebViewClient client = shadowOf(view).getWebViewClient();
            client.onPageStarted(view, url, null);
            client.onPageFinished(view, url);
        }
        Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        queue = (NativeToJsMessageQueue) field.get(webView());
        queue.setBridgeMode(0);
    }

    /** Starts the app as the host does: application, then the launcher activity. */
    public static App start() throws ReflectiveOperationException {
        return new App(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Creates the app's activity only: its authorization is still pending. */
    public static App create() throws ReflectiveOperationException {
        return new App(Robolectric.buildActivity(MainActivity.class).create().get());
    }

    public CordovaWebView webView() throws ReflectiveOperationException {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /** The URL the web view was told to load last. */
    public String loadedUrl() throws ReflectiveOperationException {
        return shadowOf((WebView) webView().getView()).getLastLoadedUrl();
    }

    /** Sends one call and waits for its callbacks: a final one, or none more for a while once kept. */
    public List<Result> exec(String service, String action, String jsonArgs) throws Exception {
        lastCallbackId = service + (nextCallbackId++);
        webView().getPluginManager().exec(service, action, lastCallbackId, jsonArgs);
        return await(lastCallbackId);
    }

    /** Waits for the callbacks of that call not returned yet. */
    public List<Result> await(String callbackId) throws Exception {
        int seen = returned.containsKey(callbackId) ? returned.get(callbackId) : 0;
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        int count = seen;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Result> all = poll(callbackId);
            if (all.size() > count) {
                count = all.size();
                quietSince = System.currentTimeMillis();
                if (!all.get(count - 1).keep) {
                    break;
                }
            } else if (count > seen && System.currentTimeMillis() - quietSince > 500) {
                break;
            }
            Thread.sleep(20);
        }
        List<Result> all = poll(callbackId);
        returned.put(callbackId, all.size());
        return new ArrayList<Result>(all.subList(seen, all.size()));
    }

    /** The callbacks not returned yet of every call, after a short wait: later results of kept ones. */
    public Map<String, List<Result>> drain() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        pump();
        Map<String, List<Result>> news = new HashMap<String, List<Result>>();
        for (Map.Entry<String, List<Result>> all : results.entrySet()) {
            int seen = returned.containsKey(all.getKey()) ? returned.get(all.getKey()) : 0;
            if (all.getValue().size() > seen) {
                news.put(all.getKey(), new ArrayList<Result>(all.getValue().subList(seen, all.getValue().size())));
                returned.put(all.getKey(), all.getValue().size());
            }
        }
        return news;
    }

    /** Every callback of that call so far. */
    public List<Result> poll(String callbackId) {
        pump();
        List<Result> list = results.get(callbackId);
        return list != null ? list : new ArrayList<Result>();
    }

    /** Reads the bridge's queued messages, as cordova.js does. */
    private void pump() {
        for (String packed; (packed = queue.popAndEncode(false)) != null; ) {
            unpack(packed);
        }
    }

    private void unpack(String packed) {
        int at = 0;
        while (at < packed.length()) {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            int idStart = message.indexOf(' ');
            int idEnd = message.indexOf(' ', idStart + 1);
            int status = Integer.parseInt(message.substring(2, idStart));
            String payload = message.substring(idEnd + 1);
            if (payload.startsWith("s") || payload.startsWith("n")) {
                payload = payload.substring(1);
            }
            String id = message.substring(idStart + 1, idEnd);
            if (!results.containsKey(id)) {
                results.put(id, new ArrayList<Result>());
            }
            results.get(id).add(new Result(PluginResult.Status.values()[status].name(), message.charAt(1) == '1',
                    payload));
        }
    }
}
