package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to accept data charges or to turn off data. The agree and disable listeners are
 * the controller's unless set otherwise, so a dialog the system recreates still answers it.
 */
public final class DataChargesDialog extends BaseSplitBillingDialog {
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
        // Both buttons need a listener, because a click on a button with no listener would throw.
        if (agreeListener == null || disableListener == null) {
            throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
        } else {
            // The disable action goes in the cancel slot and agree goes in the positive slot. The
            // neutral slot is not shown.
            return createButtonDialog(
                    "You will be responsible for any data charges that may apply. “Agree” to continue with data, or disable data in device settings for offline use.",
                    "Disable Data in Device Settings", disableListener,
                    null, null,
                    "Agree", agreeListener);
        }
    }
}
