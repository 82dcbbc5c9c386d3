/*
 * Tests of four plugins through the example App harness: GDApplication, GDInterAppCommunication,
 * GDTokenHelper and GDSpecificPolicies. Each test sends actions with JSON argument strings and
 * reads the answers. Those answers are the version and application config, the list of providers
 * for a service version, auth tokens per server, and policy results kept on a callback. The tests
 * also record how each plugin reports errors, since the plugins do not all report them the same
 * way.
 */
package com.solmetro.gd.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.cordova.example.App;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GDApplication, GDInterAppCommunication, GDTokenHelper and GDSpecificPolicies, from the example app. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationPluginsTest {

    @Test
    public void applicationPluginGivesVersionConfigAndPreferences() throws Exception {
        App app = App.start();
        // The version string is fixed by the runtime the example app runs on.
        assertEquals("4.0.0.182", app.exec("GDApplication", "getVersion", "[]").get(0).message);

        JSONObject config = new JSONObject(app.exec("GDApplication", "getApplicationConfig", "[]").get(0).message);
        assertTrue(config.getBoolean("copyPasteOn"));
        // Only the first appServers entry is checked, for its server name, port and priority.
        JSONObject server = config.getJSONArray("appServers").getJSONObject(0);
        assertEquals("appserver.example.com", server.getString("server"));
        assertEquals(443, server.getInt("port"));
        assertEquals(1, server.getInt("priority"));

        assertTrue(app.exec("GDApplication", "showPreferenceUI", "[]").get(0).ok());
    }

    @Test
    public void applicationPluginErrors() throws Exception {
        // App.create, unlike App.start, leaves the app unauthorized, so calls that need
        // authorization are refused.
        App app = App.create();
        App.Result notAuthorized = app.exec("GDApplication", "showPreferenceUI", "[]").get(0);
        assertEquals("ERROR", notAuthorized.status);
        assertEquals("Application is not authorized", notAuthorized.message);

        // An unknown action on GDApplication answers ERROR together with a message.
        App.Result unknown = app.exec("GDApplication", "getNothing", "[]").get(0);
        assertEquals("ERROR", unknown.status);
        assertEquals("Invalid method name passed", unknown.message);
    }

    @Test
    public void interAppCommunicationListsTheProvidersOfAService() throws Exception {
        App app = App.start();
        // getGDAppDetails takes a service id and a version and answers a JSON array of providers,
        // here just the example app.
        JSONArray providers = new JSONArray(app.exec("GDInterAppCommunication", "getGDAppDetails",
                "['com.solmetro.gdservice.transfer-file', '1.0.0.0']").get(0).message);
        assertEquals(1, providers.length());
        JSONObject provider = providers.getJSONObject(0);
        assertEquals("com.solmetro.gd.cordova.example", provider.getString("applicationId"));
        assertEquals("Secure Cordova Example", provider.getString("name"));
        assertEquals("com.solmetro.gd.cordova.example", provider.getString("address"));
        assertEquals("1.0.0.0", provider.getString("versionId"));

        // A version nobody provides gives an empty array rather than an error, while a call
        // missing the version is an ERROR.
        assertEquals("[]", app.exec("GDInterAppCommunication", "getGDAppDetails",
                "['com.solmetro.gdservice.transfer-file', '2.0.0.0']").get(0).message);
        assertEquals("ERROR", app.exec("GDInterAppCommunication", "getGDAppDetails", "['x']").get(0).status);
    }

    @Test
    public void tokenHelperAnswersATokenForTheServer() throws Exception {
        App app = App.start();
        App.Result token = app.exec("GDTokenHelper", "getGDAuthToken", "['challenge', 'server.example.com']").get(0);
        assertTrue(token.ok());
        assertFalse(token.message.isEmpty());
        App.Result other = app.exec("GDTokenHelper", "getGDAuthToken", "['challenge', 'other.example.com']").get(0);
        // The token depends on the server name, so the same challenge for two servers yields two
        // different tokens.
        assertFalse(token.message.equals(other.message));

        App.Result missing = app.exec("GDTokenHelper", "getGDAuthToken", "['challenge']").get(0);
        assertEquals("ERROR", missing.status);
        assertEquals("Invalid argument passed", missing.message);
        // An unknown action here answers the status INVALID_ACTION, unlike GDApplication, which
        // answers ERROR with a message.
        assertEquals("INVALID_ACTION", app.exec("GDTokenHelper", "getToken", "[]").get(0).status);
    }

    @Test
    public void policyUpdatesArriveOnTheSameCallback() throws Exception {
        App app = App.start();
        // The first updatePolicy registers a callback, and the second call registers a new one
        // whose immediate answer is kept open.
        app.exec("GDSpecificPolicies", "updatePolicy", "[]");
        String earlier = app.lastCallbackId;
        List<App.Result> first = app.exec("GDSpecificPolicies", "updatePolicy", "[]");
        assertTrue(first.get(0).keep);
        assertTrue(new JSONObject(first.get(0).message).getBoolean("allowOfflineUse"));

        // A policy pushed by the runtime arrives exactly once, on the callback from the latest
        // updatePolicy call.
        GDAndroid.getInstance().pushApplicationPolicy("{\"allowOfflineUse\": false}");
        List<App.Result> update = app.await(app.lastCallbackId);
        assertEquals(1, update.size());
        assertFalse(new JSONObject(update.get(0).message).getBoolean("allowOfflineUse"));
        assertTrue(update.get(0).keep);
        // drain answers pending results keyed by callback id, and the earlier callback receives
        // nothing.
        assertFalse(app.drain().containsKey(earlier));
    }
}
