// Stand-in for the runtime's client (the runtime is not part of this project): the enterprise
// server's remote-lock and wipe messages, from the runtime stand-in's settings ("server"), and the
// application's id and version, from its own entry (by address) in the settings catalogue ("apps").
package com.solmetro.gd.client;

import com.solmetro.gd.GDAndroid;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GDClient {
    private static final GDClient instance = new GDClient();

    private GDClient() {
    }

    public static GDClient getInstance() {
        return instance;
    }

    public String getRemoteLockMessage() {
        return server().optString("remoteLockMessage");
    }

    public String getWipeMessage() {
        return server().optString("wipeMessage");
    }

    public String getApplicationId() {
        return ownApp().optString("applicationId");
    }

    public String getApplicationVersion() {
        return ownApp().optString("version");
    }

    private static JSONObject server() {
        JSONObject server = GDAndroid.getInstance().getSettings().optJSONObject("server");
        return server != null ? server : new JSONObject();
    }

    private static JSONObject ownApp() {
        String address = GDAndroid.getInstance().getContext().getPackageName();
        JSONArray apps = GDAndroid.getInstance().getSettings().optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            if (address.equals(apps.optJSONObject(i).optString("address"))) {
                return apps.optJSONObject(i);
            }
        }
        return new JSONObject();
    }
}
