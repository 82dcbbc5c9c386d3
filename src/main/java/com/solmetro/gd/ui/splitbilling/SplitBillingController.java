/*
 * Lets a non-UI thread ask the user a split-billing question and block until it is answered. Each
 * show method finds an activity, posts dialog creation to that activity's UI thread, then waits in
 * awaitUserChoice. The wait ends when a button listener stores selectedOption, dismisses the
 * dialog and calls notifyChoiceMade. The listeners are fields of the singleton, so dialogs the
 * system recreates still reach this monitor. With no activity, the methods log and return
 * SB_AGREE, or nothing, without waiting. A show method called on the UI thread would block that
 * thread before the dialog could be answered.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.ui.GDSplitBillingUI;
import com.solmetro.gd.ui.DialogController;

public final class SplitBillingController {
    /**
     * Created when the class loads; the dialogs' field initializers read their default listeners
     * from it.
     */
    static final SplitBillingController instance = new SplitBillingController();
    /**
     * Written on the UI thread before notifyChoiceMade takes the monitor, so the woken thread sees
     * the new value. It is never reset, so a wake without a recorded choice returns the previous
     * value.
     */
    protected GDSplitBillingUI.UserChoice selectedOption;
    // Set when a dialog button wakes the waiting thread; awaitUserChoice clears it before waiting.
    private boolean choiceMade;

    final DialogInterface.OnClickListener agreeListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The option is set before notifying, so the woken caller returns this value.
            instance.selectedOption = GDSplitBillingUI.UserChoice.SB_AGREE;
            dialog.dismiss();
            SplitBillingController.this.notifyChoiceMade();
        }
    };

    final DialogInterface.OnClickListener agreeAlwaysListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            instance.selectedOption = GDSplitBillingUI.UserChoice.SB_AGREE_DONT_SHOW_AGAIN;
            dialog.dismiss();
            SplitBillingController.this.notifyChoiceMade();
        }
    };

    final DialogInterface.OnClickListener agreeThisTimeListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            instance.selectedOption = GDSplitBillingUI.UserChoice.SB_AGREE_THIS_TIME_ONLY;
            dialog.dismiss();
            SplitBillingController.this.notifyChoiceMade();
        }
    };

    /**
     * Dismisses the dialog and wakes the caller right after starting the settings screen, without
     * waiting for the user to change anything there.
     */
    final DialogInterface.OnClickListener disableDataListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            instance.selectedOption = GDSplitBillingUI.UserChoice.SB_DISABLE_DATA;
            // Opens the system data-roaming settings screen from the current activity.
            Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
            findActivity().startActivity(intent);
            dialog.dismiss();
            SplitBillingController.this.notifyChoiceMade();
        }
    };

    // "Use Offline" of a roaming-blocked dialog the system recreated: selectedOption is left as it is.
    final DialogInterface.OnClickListener offlineListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            SplitBillingController.this.notifyChoiceMade();
        }
    };

    // get instance
    public static SplitBillingController getInstance() {
        return instance;
    }

    /**
     * wait releases this monitor, so the lock covers the setup and the return of each call.
     * Another thread may enter meanwhile and post a second dialog.
     */
    public final synchronized GDSplitBillingUI.UserChoice showDataLimitDialog() {
        final Activity activity = findActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            // With no activity to host the dialog, the user is not asked and agreement is
            // returned.
            return GDSplitBillingUI.UserChoice.SB_AGREE;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DataLimitDialog dialog = new DataLimitDialog();
                dialog.setAgreeThisTimeListener(agreeThisTimeListener);
                dialog.setAgreeAlwaysListener(agreeAlwaysListener);
                dialog.setDisableListener(disableDataListener);
                dialog.showInActivity(activity);
            }
        };
        activity.runOnUiThread(r);
        // The dialog is posted first, then the caller waits; a button on that dialog is what ends
        // the wait.
        this.awaitUserChoice();
        return selectedOption;
    }

    public final synchronized GDSplitBillingUI.UserChoice showRoamingLimitDialog() {
        final Activity activity = findActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return GDSplitBillingUI.UserChoice.SB_AGREE;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                RoamingLimitDialog dialog = new RoamingLimitDialog();
                dialog.setAgreeListener(agreeListener);
                dialog.setDisableListener(disableDataListener);
                dialog.showInActivity(activity);
            }
        };
        activity.runOnUiThread(r);
        this.awaitUserChoice();
        return selectedOption;
    }

    public final synchronized void showRoamingBlockedDialog() {
        final Activity activity = findActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return;
        }
        // The runnable sets its own Use Offline listener, which leaves selectedOption untouched;
        // this method returns nothing anyway.
        Runnable r = new RoamingBlockedRunnable(this, activity);
        activity.runOnUiThread(r);
        this.awaitUserChoice();
    }

    public final synchronized GDSplitBillingUI.UserChoice showRoamingChargesDialog() {
        final Activity activity = findActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return GDSplitBillingUI.UserChoice.SB_AGREE;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                RoamingChargesDialog dialog = new RoamingChargesDialog();
                dialog.setAgreeListener(agreeListener);
                dialog.setDisableListener(disableDataListener);
                dialog.showInActivity(activity);
            }
        };
        activity.runOnUiThread(r);
        this.awaitUserChoice();
        return selectedOption;
    }

    public final synchronized GDSplitBillingUI.UserChoice showDataChargesDialog() {
        final Activity activity = findActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return GDSplitBillingUI.UserChoice.SB_AGREE;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DataChargesDialog dialog = new DataChargesDialog();
                dialog.setAgreeListener(agreeListener);
                dialog.setDisableListener(disableDataListener);
                dialog.showInActivity(activity);
            }
        };
        activity.runOnUiThread(r);
        this.awaitUserChoice();
        return selectedOption;
    }

    public final synchronized void showDataPlanIcon(final boolean showMessage) {
        final Activity activity = findActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The notification is posted every time; the dialog is shown only when showMessage
                // is true.
                DataUsageNotifier.getInstance().showNotification();
                if (showMessage) {
                    DataCoveredDialog dialog = new DataCoveredDialog();
                    // Uses agreeListener for OK, so closing the dialog records SB_AGREE, which
                    // this method does not return.
                    dialog.setOkListener(agreeListener);
                    dialog.showInActivity(activity);
                }
            }
        };
        activity.runOnUiThread(r);
        // Only a posted dialog can call notifyChoiceMade, so waiting without one would never end.
        if (showMessage) {
            this.awaitUserChoice();
        }
    }

    public final synchronized void hideDataPlanIcon() {
        final Activity activity = findActivity();
        if (activity == null) {
            GDLog.log(16, "hideDataPlanIcon was unsuccessful - no UI activity found");
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DataUsageNotifier.getInstance().hideNotification();
            }
        };
        // Removes the notification without waiting for anything.
        activity.runOnUiThread(r);
    }


    // helpers
    private static Activity findActivity() {
        DialogController ctlr = DialogController.getInstance();

        Activity activity;
        // Prefers the current activity, then the root one, and returns null when neither is set.
        if (ctlr.getCurrentActivity() != null) {
            activity = ctlr.getCurrentActivity();
        } else if (ctlr.getRootActivity() != null) {
            activity = ctlr.getRootActivity();
        } else {
            activity = null;
        }
        return activity;
    }

    // Blocks the calling thread until a dialog button notifies this monitor.
    private void awaitUserChoice() {
        // Cleared so that a true left over from an earlier prompt does not skip this wait. A
        // button cannot set it too early, because notifyChoiceMade needs the monitor the caller
        // holds until wait releases it.
        choiceMade = false;
        try {
            // The caller must already hold this monitor, or wait throws
            // IllegalMonitorStateException. Every show method is synchronized for this reason.
            // A wakeup without a button press waits again.
            while (!choiceMade) {
                this.wait();
            }
        } catch (InterruptedException ex) {
            GDLog.log(12, "GDSplitBillingUI android - unable to lock monitor");
            // Restores the interrupt flag and returns; the show method then returns whatever
            // selectedOption holds.
            Thread.currentThread().interrupt();
        }
    }

    void notifyChoiceMade() {
        synchronized (this) {
            choiceMade = true;
            // notify wakes one waiting thread. The flag stays true until the next awaitUserChoice
            // clears it.
            this.notify();
        }
    }
}
