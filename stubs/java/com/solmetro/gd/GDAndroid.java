// Stand-in for the secure-container runtime (GDAndroid), which is not part of this project.
// Sign-in is plain: activityInit and authorize authorize the app. The runtime version, application
// config, application policy and the catalogue of apps and their services come from a settings
// file: the file named by the system property "gd.settings" when set, else the app's asset
// "settings.json". Its start initializes the native layer (GTInit). pushApplicationPolicy stands in for the enterprise server sending a new policy.
// pushBlock stands in for it blocking the app; the settings' "server" section holds its block values.
// Its start also creates the app's IccController, which brings up the inter-container layer.
package com.solmetro.gd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.ui.BlockScreen;
import com.solmetro.gd.ui.DialogController;
import com.solmetro.gd.ui.splitbilling.DataUsageNotifier;
import com.solmetro.gd.utils.UIMessages;
import com.solmetro.gt.e.delegation.IccController;
import com.solmetro.gt.icc.ControllerListener;
import com.solmetro.gt.ndkproxy.GTInit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GDAndroid {
    private static final GDAndroid instance = new GDAndroid();

    private Context context;
    private JSONObject settings = new JSONObject();
    private GDAppEventListener eventListener;
    private boolean authorized;
    private IccController iccController;
    private final StringBuilder log = new StringBuilder();

    private GDAndroid() {
    }

    public static GDAndroid getInstance() {
        return instance;
    }

    /**
     * Learns the app (a new app starts the runtime afresh) and its activity, which the runtime's
     * user interface layer is given, and starts the plain sign-in.
     */
    public void activityInit(final Activity activity) {
        init(activity.getApplicationContext());
        DialogController.getInstance().activityInit(activity);
        DataUsageNotifier.initialize(activity);
        post(new Runnable() {
            public void run() {
                authorized = true;
                log("authorized " + activity.getClass().getName());
                if (iccController.isQueueLocked()) {
                    iccController.processPendingRequests();
                }
                if (activity instanceof GDStateListener) {
                    ((GDStateListener) activity).onAuthorized();
                }
                sendEvent(GDAppEventType.GDAppEventAuthorized);
            }
        });
    }

    public void setGDAppEventListener(GDAppEventListener listener) {
        eventListener = listener;
    }

    public void authorize(GDAppEventListener listener) {
        eventListener = listener;
        post(new Runnable() {
            public void run() {
                authorized = true;
                sendEvent(GDAppEventType.GDAppEventAuthorized);
            }
        });
    }

    public static String getVersion() {
        return instance.settings.optString("version");
    }

    /** The runtime's own settings screen opens only for an authorized app. */
    public boolean openChangePasswordUI() {
        return authorized;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public Map<String, Object> getApplicationPolicy() {
        checkAuthorized();
        return toMap(settings.optJSONObject("policy"));
    }

    public String getApplicationPolicyString() {
        checkAuthorized();
        JSONObject policy = settings.optJSONObject("policy");
        return policy != null ? policy.toString() : "{}";
    }

    /** Stands in for the enterprise server pushing a new application policy: the listener is told. */
    public void pushApplicationPolicy(String policyJson) throws JSONException {
        settings.put("policy", new JSONObject(policyJson));
        log("policy update");
        post(new Runnable() {
            public void run() {
                sendEvent(GDAppEventType.GDAppEventPolicyUpdate);
            }
        });
    }

    /**
     * Stands in for the enterprise server blocking the app: the block message ({"screen": a
     * UIMessages.Screen name, "reason", the flags and "bundleId"; for an inter-app lock a "details"
     * object may follow) goes to the runtime's block screen, which is shown, and the app's first
     * activity is told it is wiped (a device wipe) or locked. A "server" object replaces the
     * settings' server values (lock and wipe messages, agent info, time bomb, password attempts).
     */
    public void pushBlock(String blockJson) throws JSONException {
        JSONObject block = new JSONObject(blockJson);
        if (block.has("server")) {
            settings.put("server", block.getJSONObject("server"));
        }
        final UIMessages.BlockMessage message = new UIMessages.BlockMessage();
        message.screen = UIMessages.Screen.valueOf(block.getString("screen"));
        message.reason = block.optInt("reason");
        message.installRequired = block.optBoolean("installRequired");
        message.contactRequired = block.optBoolean("contactRequired");
        message.interAppLockFlag = block.optBoolean("interAppLockFlag");
        message.interAppLockReason = block.optInt("interAppLockReason");
        message.bundleId = block.optString("bundleId");
        JSONObject details = block.optJSONObject("details");
        final UIMessages.AppDetailsMessage appDetails = details == null ? null : new UIMessages.AppDetailsMessage();
        if (details != null) {
            appDetails.screen = message.screen;
            appDetails.contactRequired = details.optBoolean("contactRequired");
            appDetails.downloadLocation = details.optString("downloadLocation");
            appDetails.bundleId = details.optString("bundleId", message.bundleId);
            appDetails.appName = details.optString("appName");
            appDetails.appVersion = details.optString("appVersion");
        }
        log("block " + message.screen + " reason " + message.reason);
        post(new Runnable() {
            public void run() {
                BlockScreen.getInstance().handleMessage(message);
                if (appDetails != null) {
                    BlockScreen.getInstance().handleMessage(appDetails);
                }
                DialogController.getInstance().showBlockScreen();
                Activity activity = DialogController.getInstance().getRootActivity();
                if (activity instanceof GDStateListener) {
                    if (message.screen == UIMessages.Screen.UI_SCREEN_DEVICE_WIPE) {
                        ((GDStateListener) activity).onWiped();
                    } else {
                        ((GDStateListener) activity).onLocked();
                    }
                }
            }
        });
    }

    /** The settings file as read, with the updates pushed since (GDClient and GDBlock read it). */
    public JSONObject getSettings() {
        return settings;
    }

    public List<GDServiceProvider> getServiceProvidersFor(String serviceId, String version, GDServiceType type) {
        List<GDServiceProvider> providers = new ArrayList<GDServiceProvider>();
        for (JSONObject app : providersOf(serviceId, version)) {
            providers.add(new GDServiceProvider(app.optString("applicationId"), app.optString("name"),
                    app.optString("address"), app.optString("version")));
        }
        return providers;
    }

    /** Adds a line to the runtime's log. */
    public synchronized void log(String line) {
        log.append(System.currentTimeMillis()).append(' ').append(line).append('\n');
    }

    /** The runtime's log so far. */
    public synchronized String getLog() {
        return log.toString();
    }

    private void checkAuthorized() {
        if (!authorized) {
            throw new GDNotAuthorizedError("Application is not authorized");
        }
    }

    public Map<String, Object> getApplicationConfig() {
        Map<String, Object> config = toMap(settings.optJSONObject("config"));
        Object servers = config.get("appServers");
        if (servers instanceof List) {
            List<GDAppServer> appServers = new ArrayList<GDAppServer>();
            for (Object entry : (List<?>) servers) {
                Map<?, ?> server = (Map<?, ?>) entry;
                appServers.add(new GDAppServer((String) server.get("server"), (Integer) server.get("port"),
                        (Integer) server.get("priority")));
            }
            config.put("appServers", appServers);
        }
        return config;
    }

    /** The apps of the catalogue that provide that service at that version. */
    public List<GDAppDetail> getApplicationDetailsForService(String serviceId, String version) {
        List<GDAppDetail> details = new ArrayList<GDAppDetail>();
        for (JSONObject app : providersOf(serviceId, version)) {
            details.add(new GDAppDetail(app.optString("address")));
        }
        return details;
    }

    List<JSONObject> providersOf(String serviceId, String version) {
        List<JSONObject> providers = new ArrayList<JSONObject>();
        JSONArray apps = settings.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONArray services = apps.optJSONObject(i).optJSONArray("services");
            for (int j = 0; services != null && j < services.length(); j++) {
                JSONObject service = services.optJSONObject(j);
                if (serviceId.equals(service.optString("id")) && version.equals(service.optString("version"))) {
                    providers.add(apps.optJSONObject(i));
                    break;
                }
            }
        }
        return providers;
    }

    /** The app's inter-container controller, created at the runtime's start. */
    public IccController getIccController() {
        return iccController;
    }

    /** The app's context, once the runtime has learnt of the app. */
    public Context getContext() {
        return context;
    }

    private void init(Context appContext) {
        if (appContext == context) {
            return;
        }
        GTInit.initialize();
        context = appContext;
        iccController = new IccController(appContext, new ControllerListener() {
        });
        eventListener = null;
        authorized = false;
        try {
            String file = System.getProperty("gd.settings");
            InputStream in = file != null && !file.isEmpty() ? new FileInputStream(file) : appContext.getAssets().open("settings.json");
            try {
                settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the runtime settings", e);
        }
    }

    private void sendEvent(GDAppEventType type) {
        if (eventListener != null) {
            eventListener.onGDEvent(new GDAppEvent(type));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (object == null) {
            return map;
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(object.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
