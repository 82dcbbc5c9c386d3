package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shown when the data limit is reached. It offers three answers: disable data, agree always, or
 * agree this time only. All three listeners are the controller's unless set otherwise, so a dialog
 * the system recreates still answers it.
 */
public final class DataLimitDialog extends BaseSplitBillingDialog {
    private DialogInterface.OnClickListener agreeThisTimeListener = SplitBillingController.instance.agreeThisTimeListener;
    private DialogInterface.OnClickListener agreeAlwaysListener = SplitBillingController.instance.agreeAlwaysListener;
    private DialogInterface.OnClickListener disableListener = SplitBillingController.instance.disableDataListener;

    public final void setAgreeThisTimeListener(DialogInterface.OnClickListener listener) {
        this.agreeThisTimeListener = listener;
    }

    public final void setAgreeAlwaysListener(DialogInterface.OnClickListener listener) {
        this.agreeAlwaysListener = listener;
    }

    public final void setDisableListener(DialogInterface.OnClickListener listener) {
        this.disableListener = listener;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every visible button needs a listener, because a click on a button with no listener
        // would throw.
        if (agreeThisTimeListener == null || agreeAlwaysListener == null || disableListener == null) {
            throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
        } else {
            // Each listener has its own button. The click handler always passes 0 as the button
            // index, so a shared listener could not tell the buttons apart.
            return createButtonDialog(
                    "Data limit reached.  You will be responsible for any data charges that may apply.  “Agree” to continue with data, or disable data in device settings for offline use.",
                    "Disable Data in Device Settings", disableListener,
                    "Agree and don’t show again", agreeAlwaysListener,
                    "Agree this time only", agreeThisTimeListener);
        }
    }
}
