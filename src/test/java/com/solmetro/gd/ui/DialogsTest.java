/*
 * Tests the dialog helper and the split-billing controller inside a Robolectric-started app. A
 * split-billing call returns the user's choice only after a button is pressed, so each call is
 * submitted to a worker thread. Meanwhile the test thread idles the main looper until the dialog
 * shows, clicks a button, and reads the choice from the Future with a timeout. Plain AlertDialogs
 * are checked through ShadowAlertDialog, and their click listeners run once the looper is idled.
 */
package com.solmetro.gd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.R;
import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.cordova.example.MainActivity;
import com.solmetro.gd.ndkproxy.ui.GDSplitBillingUI.UserChoice;
import com.solmetro.gd.ui.splitbilling.SplitBillingController;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** DialogHelper through DialogController, and the split-billing dialogs and notification. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * With a single thread, submitted calls run one at a time in submit order. The main looper
     * stays free for the test thread to idle while a call waits for its answer.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void stopWorker() {
        // shutdownNow interrupts a call that is still waiting for a button, for example after a
        // failed assertion, so it does not run on into the next test.
        worker.shutdownNow();
    }

    @Test
    public void configuredDialogShowsInTheCurrentActivity() throws Exception {
        App app = App.start();
        // A one-element array lets the anonymous listener report which button it got. It starts at
        // 0, which matches none of the DialogInterface button constants, so a listener that never
        // runs fails the check.
        final int[] pressed = {0};
        // The negative button is labelled "No" and has no listener. Only "Yes" carries the
        // listener, so the click below must report BUTTON_POSITIVE.
        DialogHelper.getInstance().configureWithNegative("Title", "Body", "No", null, "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pressed[0] = which;
                    }
                });
        // The call is expected to leave the dialog showing straight away, with no idling of the
        // looper first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertSame(app.activity, DialogController.getInstance().getCurrentActivity());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Body", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers button clicks through a message on the main looper, so the listener
        // has not run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, pressed[0]);
    }

    @Test
    public void cancelActsAsNegativeWithoutANegativeButton() throws Exception {
        App.start();
        final int[] pressed = {0};
        // There is no negative label, but a negative listener is given. The check below expects
        // cancelling the dialog to reach that listener with BUTTON_NEGATIVE.
        DialogHelper.getInstance().configureWithNegative("Title", "Body", null,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pressed[0] = which;
                    }
                }, "OK", null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, pressed[0]);
    }

    private Future<UserChoice> ask(Callable<UserChoice> call) {
        return worker.submit(call);
    }

    /** Runs the UI until the split-billing dialog is up, and gives its view. */
    private static Dialog awaitDialog() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds plus idling time, giving the
        // worker time to post the dialog. The check for the content text view skips any other
        // dialog, such as an earlier AlertDialog, that is still the latest.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()
                    && dialog.findViewById(R.id.gd_split_billing_content_text) != null) {
                return dialog;
            }
            // The sleep lets the worker thread reach the point where it shows the dialog.
            Thread.sleep(10);
        }
        throw new AssertionError("no split-billing dialog");
    }

    private static Button button(Dialog dialog, int id) {
        return (Button) dialog.findViewById(id);
    }

    @Test
    public void dataLimitDialogReturnsThePressedChoice() throws Exception {
        App.start();
        Future<UserChoice> choice = ask(() -> SplitBillingController.getInstance().showDataLimitDialog());
        Dialog dialog = awaitDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.gd_split_billing_content_text)).getText().toString()
                .startsWith("Data limit reached."));
        assertEquals("AGREE THIS TIME ONLY", button(dialog, R.id.gd_split_billing_positive_button).getText().toString());
        // The label uses a typographic apostrophe, and the comparison is exact.
        assertEquals("AGREE AND DON’T SHOW AGAIN",
                button(dialog, R.id.gd_split_billing_neutral_button).getText().toString());
        button(dialog, R.id.gd_split_billing_positive_button).performClick();
        // The timed get makes the test fail, rather than hang, if the click does not release the
        // pending call.
        assertEquals(UserChoice.SB_AGREE_THIS_TIME_ONLY, choice.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void disableDataOpensTheRoamingSettings() throws Exception {
        App app = App.start();
        Future<UserChoice> choice = ask(() -> SplitBillingController.getInstance().showRoamingChargesDialog());
        Dialog dialog = awaitDialog();
        // The roaming-charges dialog hides its neutral button, so only the positive and cancel
        // buttons are offered.
        assertEquals(View.GONE, button(dialog, R.id.gd_split_billing_neutral_button).getVisibility());
        // Besides answering SB_DISABLE_DATA, the cancel button is expected to start the
        // data-roaming settings screen from the app's activity.
        button(dialog, R.id.gd_split_billing_cancel_button).performClick();
        assertEquals(UserChoice.SB_DISABLE_DATA, choice.get(5, TimeUnit.SECONDS));
        // Robolectric records started activities instead of launching them, so the settings intent
        // is read back from the shadow.
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, settings.getAction());
    }

    @Test
    public void roamingBlockedWaitsForUseOffline() throws Exception {
        App.start();
        // showRoamingBlockedDialog returns no choice, so the Future only tells when the call has
        // finished.
        Future<?> done = worker.submit(() -> SplitBillingController.getInstance().showRoamingBlockedDialog());
        Dialog dialog = awaitDialog();
        Button offline = button(dialog, R.id.gd_split_billing_cancel_button);
        assertEquals("USE OFFLINE", offline.getText().toString());
        offline.performClick();
        done.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void dialogsRecreatedByARotationStillAnswerTheController() throws Exception {
        // A plain Activity, not the example app's, is registered through activityInit, so the
        // dialogs are shown in this controllable activity.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        GDAndroid.getInstance().activityInit(activity.get());
        Future<UserChoice> charges = ask(() -> SplitBillingController.getInstance().showDataChargesDialog());
        awaitDialog();
        // recreate destroys and rebuilds the activity. The second awaitDialog finds the dialog
        // shown again in the new instance, and a click there must still complete the call that was
        // started before the rotation.
        activity.recreate();
        button(awaitDialog(), R.id.gd_split_billing_positive_button).performClick();
        assertEquals(UserChoice.SB_AGREE, charges.get(5, TimeUnit.SECONDS));

        Future<UserChoice> limit = ask(() -> SplitBillingController.getInstance().showDataLimitDialog());
        awaitDialog();
        activity.recreate();
        button(awaitDialog(), R.id.gd_split_billing_neutral_button).performClick();
        assertEquals(UserChoice.SB_AGREE_DONT_SHOW_AGAIN, limit.get(5, TimeUnit.SECONDS));

        // With true, the data-plan call shows a dialog. With false, as in the notification test,
        // it posts a notification instead.
        Future<?> covered = worker.submit(() -> SplitBillingController.getInstance().showDataPlanIcon(true));
        awaitDialog();
        activity.recreate();
        Dialog dialog = awaitDialog();
        button(dialog, R.id.gd_split_billing_positive_button).performClick();
        covered.get(5, TimeUnit.SECONDS);
        // After the positive click the re-shown dialog is expected to have closed itself.
        assertFalse(dialog.isShowing());

        Future<?> blocked = worker.submit(() -> SplitBillingController.getInstance().showRoamingBlockedDialog());
        awaitDialog();
        activity.recreate();
        button(awaitDialog(), R.id.gd_split_billing_cancel_button).performClick();
        blocked.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void dataPlanNotificationIsPostedAndCleared() throws Exception {
        App app = App.start();
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting on the Future ensures the call has returned. The idle then runs any notification
        // work it posted to the main looper.
        worker.submit(() -> SplitBillingController.getInstance().showDataPlanIcon(false)).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(manager).getNotification(13);
        assertNotNull(notification);
        assertEquals("Data usage is covered", shadowOf(notification).getContentTitle().toString());

        worker.submit(() -> SplitBillingController.getInstance().hideDataPlanIcon()).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A size of 0 means hideDataPlanIcon removed the notification and nothing else remains
        // posted.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void withoutAnActivityTheCallsAgreeAtOnce() throws Exception {
        // Running MainActivity through to destroy leaves no activity to show a dialog in.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // This call runs on the test thread itself, so it would hang if it waited for a button. It
        // must answer SB_AGREE at once.
        assertEquals(UserChoice.SB_AGREE, SplitBillingController.getInstance().showDataChargesDialog());
    }
}
