package com.solmetro.gd.cordova.plugins.helpers.delegates;

import com.solmetro.gd.utility.GDAuthTokenCallback;
import com.solmetro.gd.utility.GDUtility;

/**
 * Asks the runtime for a sign-in token for a server.
 */
public class GDTokenDelegate {
    private final GDUtility gdUtility = new GDUtility();

    public void getGDAuthToken(String challenge, String serverName, GDAuthTokenCallback callback) {
        gdUtility.getGDAuthToken(challenge, serverName, callback);
    }
}
