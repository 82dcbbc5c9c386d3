/*
 * Tests of BlockScreen, which turns block JSON pushed through GDAndroid.pushBlock into an
 * AlertDialog. The block helper pushes the JSON, runs the main looper and answers the latest
 * dialog as "title: message". The told helper checks the GDCordova log tag for lifecycle calls
 * such as onLocked(). Among the cases, the inter-app lock test also checks state carried from one
 * block to the next.
 */
package com.solmetro.gd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.cordova.example.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The runtime's block messages, from the stand-in for the enterprise server, shown by BlockScreen. */
@RunWith(RobolectricTestRunner.class)
public class BlockScreenTest {

    /** Pushes the block, runs the UI, and gives the title and message of the dialog shown. */
    private static String block(String json) throws Exception {
        GDAndroid.getInstance().pushBlock(json);
        // The block is handled on the main looper, so the queued work must run before any dialog
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /**
     * Matches a whole log message on the GDCordova tag, such as "onLocked()".
     */
    private static boolean told(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDCordova")) {
            if (item.msg.equals(call)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void remoteLockShowsTheServersLockMessage() throws Exception {
        App.start();
        assertEquals("Remote Lock: This device was reported lost.", block("{'screen': 'UI_SCREEN_BLOCK_REMOTE_LOCKED',"
                + " 'server': {'remoteLockMessage': 'This device was reported lost.'}}"));
        // A remote lock also logs the onLocked() call.
        assertTrue(told("onLocked()"));
    }

    @Test
    public void mdmBlockKeepsTheAgentInfo() throws Exception {
        App.start();
        assertEquals("Blocked: Your organization requires this device to be enrolled in its device management (MDM)."
                + " Please enroll the device and open the application again.", block("{'screen': 'UI_SCREEN_BLOCK', 'reason': 13}"));
        // The first block carries no agentInfo, yet the agent info is set after it is shown.
        assertEquals("Device management agent 2.1", BlockScreen.getInstance().getAgentInfo());

        // Reason 8 puts the server's maxPwdAttempts value, 5, into the text.
        assertEquals("Blocked: The password was entered wrongly more than 5 times.", block("{'screen': 'UI_SCREEN_BLOCK',"
                + " 'reason': 8, 'server': {'agentInfo': 'Other agent', 'maxPwdAttempts': 5}}"));
        // The agent info keeps its earlier value even though this block carries a different
        // agentInfo.
        assertEquals("Device management agent 2.1", BlockScreen.getInstance().getAgentInfo());
    }

    @Test
    public void wipeShowsTheServersMessageElseTheReason() throws Exception {
        App.start();
        // When the server sends a wipeMessage, that message is shown rather than the reason text.
        assertEquals("Invalid Device: Wiped by your IT department.", block("{'screen': 'UI_SCREEN_DEVICE_WIPE', 'reason': 6,"
                + " 'server': {'wipeMessage': 'Wiped by your IT department.'}}"));
        assertTrue(told("onWiped()"));
        // For reason 7, connComplianceTimebomb 50 is shown as 2 days and 24 as 24 hours, so both
        // unit forms are covered.
        assertEquals("Invalid Device: This application has not connected to your organization's servers for more than"
                + " 2 days.", block("{'screen': 'UI_SCREEN_DEVICE_WIPE', 'reason': 7, 'server': {'connComplianceTimebomb': 50}}"));
        assertEquals("Invalid Device: This application has not connected to your organization's servers for more than"
                + " 24 hours.", block("{'screen': 'UI_SCREEN_DEVICE_WIPE', 'reason': 7, 'server': {'connComplianceTimebomb': 24}}"));
    }

    @Test
    public void interAppLockShowsTheBundleIdThenTheDetails() throws Exception {
        App.start();
        // With contactRequired and only a bundleId, the dialog says details are still being
        // retrieved.
        assertEquals("Access Blocked: The authentication application is not installed or an update is required.\n\n"
                + "Retrieving application details:\nBundle ID: com.example.auth", block("{'screen': 'UI_SCREEN_INTERAPP_LOCK',"
                + " 'contactRequired': true, 'bundleId': 'com.example.auth'}"));

        // the download location, a percent-encoded link, is shown as given
        String details = "Access Blocked: The authentication application is not installed or an update is required.\n\n"
                + "Application details:\nBundle ID: com.example.auth\nName: Authenticator\nVersion: 2.0\n\n"
                + "Please obtain from:\nhttps://apps.example.com/auth%20app";
        assertEquals(details, block("{'screen': 'UI_SCREEN_INTERAPP_LOCK', 'contactRequired': true, 'bundleId': 'com.example.auth',"
                + " 'details': {'appName': 'Authenticator', 'appVersion': '2.0', 'downloadLocation': 'https://apps.example.com/auth%20app'}}"));
        // the pending details are kept by the next inter-app lock
        assertEquals(details, block("{'screen': 'UI_SCREEN_INTERAPP_LOCK', 'bundleId': 'com.example.auth'}"));
    }

    @Test
    public void aScreenWithoutACaseThrows() throws Exception {
        App.start();
        // UI_SCREEN_UNLOCK has no block message; the Error is raised while the looper runs the
        // queued work, so only idle sits inside the try.
        GDAndroid.getInstance().pushBlock("{'screen': 'UI_SCREEN_UNLOCK'}");
        try {
            shadowOf(Looper.getMainLooper()).idle();
            fail();
        } catch (Error e) {
            assertEquals("No block message for BlockScreen", e.getMessage());
        }
    }
}
