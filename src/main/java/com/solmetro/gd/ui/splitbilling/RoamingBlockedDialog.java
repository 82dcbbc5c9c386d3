package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that roaming is not allowed. It offers a single button, which leads to offline
 * use. Its listener is the controller's unless set otherwise, so a dialog the system recreates
 * still answers it.
 */
public class RoamingBlockedDialog extends BaseSplitBillingDialog {
    private DialogInterface.OnClickListener offlineListener = SplitBillingController.instance.offlineListener;

    public final void setOfflineListener(DialogInterface.OnClickListener listener) {
        this.offlineListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The only button needs a listener.
        if (offlineListener == null) {
            throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
        } else {
            // Only the cancel slot is filled, so no other button is made visible.
            return createButtonDialog(
                    "Your company does not allow use of this application while roaming.",
                    "Use Offline", offlineListener,
                    null, null,
                    null, null);
        }
    }
}
