/*
 * Fills the shared layout with two buttons: disable in the cancel slot, agree in the positive
 * slot, and no neutral button.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shown when the roaming limit is reached. The agree and disable listeners are the controller's
 * unless set otherwise, so a dialog the system recreates still answers it.
 */
public final class RoamingLimitDialog extends BaseSplitBillingDialog {
    /**
     * Read from the controller when the fragment is constructed, including when the system
     * recreates it. The controller's show method then sets the same listeners again.
     */
    private DialogInterface.OnClickListener agreeListener = SplitBillingController.instance.agreeListener;
    private DialogInterface.OnClickListener disableListener = SplitBillingController.instance.disableDataListener;

    public final void setAgreeListener(DialogInterface.OnClickListener listener) {
        this.agreeListener = listener;
    }

    public final void setDisableListener(DialogInterface.OnClickListener listener) {
        this.disableListener = listener;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws an Error instead of building a dialog with a button that has no listener, for
        // example after a setter was given null.
        if (agreeListener == null || disableListener == null) {
            throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
        } else {
            return createButtonDialog(
                    "Roaming limit reached.  You will be responsible for any roaming charges what may apply.  “Agree” to continue with data, or disable data in device settings to use for offline use.",
                    "Disable Data in Device Settings", disableListener,
                    null, null,
                    "Agree", agreeListener);
        }
    }
}
