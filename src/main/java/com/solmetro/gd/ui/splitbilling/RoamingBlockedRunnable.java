/*
 * Runs on the UI thread to show the roaming-blocked dialog with its own Use Offline listener. That
 * listener wakes the controller's waiting thread without recording a choice.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Activity;
import android.content.DialogInterface;

final class RoamingBlockedRunnable implements Runnable {

    final SplitBillingController controller;
    final Activity activity;

    RoamingBlockedRunnable(SplitBillingController controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public final void run() {
        RoamingBlockedDialog dialog = new RoamingBlockedDialog();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // notifyChoiceMade takes this same monitor again, which is allowed because Java
                // monitors are reentrant.
                synchronized (SplitBillingController.instance) {
                    SplitBillingController.instance.notifyChoiceMade();
                    dialog.dismiss();
                }

            }
        };
        dialog.setOfflineListener(listener);
        dialog.showInActivity(activity);
    }

};
