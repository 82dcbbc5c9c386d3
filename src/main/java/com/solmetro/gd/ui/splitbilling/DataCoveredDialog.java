package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Explains when data usage is covered. It has a single OK button, in the positive slot.
 */
public final class DataCoveredDialog extends BaseSplitBillingDialog {
    private DialogInterface.OnClickListener okListener = SplitBillingController.instance.agreeListener;

    public final void setOkListener(DialogInterface.OnClickListener listener) {
        this.okListener = listener;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the other dialogs, this one does not check its listener. It is the controller's
        // unless set otherwise, so a dialog the system recreates still answers it.
        return createButtonDialog(
            "Data usage is covered and will not be charged to your personal plan when you see the icon # on top of the screen.  When you do not see the icon, you will be responsible for any charges which may apply",
            null, null,
            null, null,
            "OK", okListener);
    }
}
