/*
 * Tests of the GDAppKinetics plugin, driven through the example App harness. Bundled www/data
 * assets are copied into the container and then sent, retrieved, pushed to a waiting callback or
 * named as service parameters. The app's own id is the target throughout, so each transfer loops
 * back into the same process. Kept callbacks from readyToReceiveFile and readyToProvideService are
 * captured through lastCallbackId straight after the call and collected later with await. Most
 * tests start with copyAllBundledFilesToSecureFileSystem, because the file calls name container
 * paths such as data/guide.txt that exist only after that copy.
 */
package com.solmetro.gd.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.file.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GDAppKinetics from the example app, whose catalogue lists the app itself as transfer-file provider. */
@RunWith(RobolectricTestRunner.class)
public class AppKineticsTest {
    /**
     * Both the address and the application id of the example app itself, so anything sent to it
     * comes back to this same app.
     */
    private static final String SELF = "com.solmetro.gd.cordova.example";

    /**
     * Reads through the secure File class, so the text compared is what the container holds, not
     * the asset.
     */
    private static String read(String containerPath) throws Exception {
        return new String(Files.readAllBytes(new File(containerPath).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads the original file bundled under www in the APK assets, for comparison with the
     * container copy.
     */
    private static String asset(App app, String path) throws Exception {
        return new String(app.activity.getAssets().open(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void bundledDataFilesAreCopiedIntoTheContainer() throws Exception {
        App app = App.start();
        // The answered count "2" matches the two files checked on the next lines.
        assertEquals("2", app.exec("GDAppKinetics", "copyAllBundledFilesToSecureFileSystem", "[]").get(0).message);
        assertEquals(asset(app, "www/data/welcome.txt"), read("data/welcome.txt"));
        assertEquals(asset(app, "www/data/guide.txt"), read("data/guide.txt"));
    }

    @Test
    public void fileSentToTheAppIsRetrieved() throws Exception {
        App app = App.start();
        app.exec("GDAppKinetics", "copyAllBundledFilesToSecureFileSystem", "[]");
        assertEquals("Send complete", app.exec("GDAppKinetics", "sendFileToApp",
                "['" + SELF + "', 'data/welcome.txt']").get(0).message);
        // retrieveFiles answers the container path of the received file, which ends with the
        // file's own name.
        App.Result received = app.exec("GDAppKinetics", "retrieveFiles", "[]").get(0);
        assertTrue(received.message.endsWith("/welcome.txt"));
        assertEquals(read("data/welcome.txt"), read(received.message));
        // After the only sent file has been taken, a second retrieveFiles is answered with this
        // error text.
        assertEquals("Error - files waiting", app.exec("GDAppKinetics", "retrieveFiles", "[]").get(0).message);
    }

    @Test
    public void filesArrivingLaterReachTheReadyCallback() throws Exception {
        App app = App.start();
        app.exec("GDAppKinetics", "copyAllBundledFilesToSecureFileSystem", "[]");
        App.Result ready = app.exec("GDAppKinetics", "readyToReceiveFile", "[]").get(0);
        // keep means the callback stays open for later results, so its id must be read now, before
        // the next exec replaces lastCallbackId.
        assertTrue(ready.keep);
        String readyId = app.lastCallbackId;

        // The address argument is left empty here, yet this transfer-file call carrying the file
        // path still ends at the ready callback captured above.
        app.exec("GDAppKinetics", "callAppKineticsService",
                "['', 'com.solmetro.gdservice.transfer-file', '1.0.0.0', 'transferFile', {}, ['data/guide.txt']]");
        // await gathers the results that reach that callback id after the exec has returned.
        List<App.Result> later = app.await(readyId);
        assertEquals(read("data/guide.txt"), read(later.get(0).message));
    }

    @Test
    public void serviceRequestReachesTheRegisteredProvider() throws Exception {
        App app = App.start();
        app.exec("GDAppKinetics", "readyToProvideService", "['com.example.echo', '1.0']");
        String providerId = app.lastCallbackId;
        assertEquals("Send complete", app.exec("GDAppKinetics", "callAppKineticsService",
                "['" + SELF + "', 'com.example.echo', '1.0', 'echo', {'text': 'hi'}]").get(0).message);

        // The provider's kept callback receives the request as JSON, holding the method, the
        // caller's applicationId and the parameters object.
        JSONObject request = new JSONObject(app.await(providerId).get(0).message);
        assertEquals("echo", request.getString("method"));
        assertEquals(SELF, request.getString("applicationId"));
        assertEquals("hi", request.getJSONObject("parameters").getString("text"));
    }

    @Test
    public void requestKeptUntilTheProviderIsReady() throws Exception {
        App app = App.start();
        // The service is called before any provider is registered, so the request is held and
        // handed over as the immediate answer of readyToProvideService.
        app.exec("GDAppKinetics", "callAppKineticsService", "['" + SELF + "', 'com.example.echo', '1.0', 'echo', {'n': 1}]");
        App.Result delivered = app.exec("GDAppKinetics", "readyToProvideService", "['com.example.echo', '1.0']").get(0);
        assertEquals(1, new JSONObject(delivered.message).getJSONObject("parameters").getInt("n"));
    }

    @Test
    public void bringAppToFrontStartsTheAppAndUnknownAddressesFail() throws Exception {
        App app = App.start();
        assertEquals(SELF, app.exec("GDAppKinetics", "bringAppToFront", "['" + SELF + "']").get(0).message);
        // bringAppToFront answers with the address and starts an activity of that package, which
        // the shadow application records.
        assertEquals(SELF, shadowOf(app.activity.getApplication()).getNextStartedActivity().getComponent().getPackageName());

        // An unknown address, a file missing from the container, or a missing file in a
        // transfer-file call each end in an ERROR status.
        assertEquals("ERROR", app.exec("GDAppKinetics", "bringAppToFront", "['com.nowhere']").get(0).status);
        app.exec("GDAppKinetics", "copyAllBundledFilesToSecureFileSystem", "[]");
        assertEquals("ERROR", app.exec("GDAppKinetics", "sendFileToApp", "['com.nowhere', 'data/guide.txt']").get(0).status);
        assertEquals("File does not exist!", app.exec("GDAppKinetics", "sendFileToApp",
                "['" + SELF + "', 'data/none.txt']").get(0).message);
        assertEquals("ERROR", app.exec("GDAppKinetics", "callAppKineticsService", "['" + SELF
                + "', 'com.solmetro.gdservice.transfer-file', '1.0.0.0', 'transferFile', {}, ['data/none.txt']]").get(0).status);
    }
}
