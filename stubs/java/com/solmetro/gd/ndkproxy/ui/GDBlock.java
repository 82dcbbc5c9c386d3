// Stand-in for the runtime's block values (the runtime is not part of this project): the agent
// info, the connectivity time bomb (hours) and the maximum password attempts the enterprise server
// set, from the runtime stand-in's settings ("server").
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.GDAndroid;

import org.json.JSONObject;

public final class GDBlock {
    private GDBlock() {
    }

    public static String getAgentInfo() {
        return server().optString("agentInfo");
    }

    public static int getConnComplianceTimebomb() {
        return server().optInt("connComplianceTimebomb");
    }

    public static int getMaxPwdAttempts() {
        return server().optInt("maxPwdAttempts");
    }

    private static JSONObject server() {
        JSONObject server = GDAndroid.getInstance().getSettings().optJSONObject("server");
        return server != null ? server : new JSONObject();
    }
}
