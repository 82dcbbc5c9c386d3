/*
 * Robolectric tests that load a mailto URL in the example app's web view and check which of the
 * three routes MailToInterceptor takes. Each test writes its own settings JSON through
 * Settings.use before starting the app, and resetSettings clears it afterwards so the next test
 * does not inherit that config. The settings decide whether a send-email provider exists and
 * whether copyPasteOn is set.
 */
package com.solmetro.gd.cordova.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.solmetro.gd.cordova.Settings;
import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.file.File;
import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MailToTest {
    private static final String MAILTO = "mailto:to@example.com?cc=cc@example.com&subject=Hi&body=Hello";

    @After
    public void resetSettings() {
        Settings.reset();
    }

    @Test
    public void mailGoesToTheMailServiceAppWithItsAttachments() throws Exception {
        // The app address contains "gfe" and lists the exact service id and version that
        // MailToInterceptor looks up, so the message route is taken.
        Settings.use("{'config': {'copyPasteOn': true}, 'apps': [{'address': 'com.solmetro.gfe.mail',"
                + " 'services': [{'id': 'com.solmetro.gfeservice.send-email', 'version': '1.0.0.0'}]}]}");
        // Slots for method, params and attachments, filled by the listener so the assertions can
        // read them after delivery.
        final Object[] received = new Object[3];
        GDService.setServiceListener("com.solmetro.gfe.mail", new GDServiceListener() {
            public void onReceiveMessage(String application, String service, String version, String method,
                                         Object params, String[] attachments, String requestID) {
                received[0] = method;
                received[1] = params;
                received[2] = attachments;
            }
        });
        App app = App.start();
        File report = new File("/docs/report.txt");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));

        // The parser splits off the "&attachment=" suffix, leaving the plain mailto to build the
        // params map.
        app.webView().showWebPage(MAILTO + "&attachment=/docs/report.txt", false, false, null);
        // Draining the main looper runs queued work, so the listener has been called before the
        // assertions read received.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("sendEmail", received[0]);
        Map<?, ?> params = (Map<?, ?>) received[1];
        assertEquals(Arrays.asList("to@example.com"), params.get("to"));
        assertEquals(Arrays.asList("cc@example.com"), params.get("cc"));
        assertEquals("Hi", params.get("subject"));
        assertEquals("Hello", params.get("body"));
        // The received path is opened again and its contents compared, which shows that the file
        // behind the attachment reached the receiver intact.
        String[] attachments = (String[]) received[2];
        assertEquals(1, attachments.length);
        assertEquals("quarterly", new String(Files.readAllBytes(new File(attachments[0]).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void withoutMailAppAndDataProtectionOffTheShareIntentIsUsed() throws Exception {
        // With no apps and copyPasteOn false, getGFEAddress returns null and canSendUnSecure
        // allows the chooser.
        Settings.use("{'config': {'copyPasteOn': false}, 'apps': []}");
        App app = App.start();

        app.webView().showWebPage(MAILTO, false, false, null);

        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"to@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));

        // Here /docs/report.txt is never created; the intent route only builds a Uri from the path
        // and does not check the file.
        app.webView().showWebPage(MAILTO + "&attachment=/docs/report.txt", false, false, null);
        Intent withAttachment = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, withAttachment.getAction());
        assertEquals(1, withAttachment.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void withoutMailAppAndDataProtectionOnTheWarningIsShown() throws Exception {
        // copyPasteOn true with no apps leads to the warning dialog instead of the chooser.
        Settings.use("{'config': {'copyPasteOn': true}, 'apps': []}");
        App app = App.start();

        app.webView().showWebPage(MAILTO, false, false, null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("This command is not allowed under the current IT security settings",
                shadowOf(dialog).getMessage().toString());
        // No chooser or other activity may be started on this route.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
