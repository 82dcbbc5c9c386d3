/*
 * Holds the content of one pending dialog and builds it on request. configure or
 * configureWithNegative stores the title, body, button texts and listeners under the object lock,
 * marks a dialog pending and asks DialogController for one. createDialog later consumes the
 * pending mark once and builds either the help layout or an AlertDialog from the stored values.
 * Missing listeners become a shared no-op listener. The cancel-on-touch-outside setting applies to
 * the next dialog built and is then cleared.
 */
package com.solmetro.gd.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmetro.gd.R;

public final class DialogHelper {

    /**
     * Set by either configure method or markPending and cleared by createDialog, so each request
     * yields at most one dialog.
     */
    private boolean dialogPending = false;
    /**
     * Selects the help layout in createDialog; both configure methods clear it.
     */
    private boolean useHelpLayout = false;

    private String title = null;
    private String header = null;
    private String body = null;

    private String positiveText = null;
    private DialogInterface.OnClickListener positiveListener = null;
    private String negativeText = null;
    private DialogInterface.OnClickListener negativeListener = null;
    /**
     * One shared no-op instance stands in for every missing listener.
     */
    private static NoOpClickListener defaultListener = new NoOpClickListener();

    /**
     * Volatile because its accessors are not synchronized, while createDialog reads and clears it
     * under the lock.
     */
    private volatile boolean cancelOnTouchOutside = false;

    public final synchronized void configure(String title,
                                             String body,
                                             String positiveText,
                                             DialogInterface.OnClickListener positiveListener) {

        this.title = title;
        this.body = body;
        this.header = null;

        this.positiveText = positiveText;
        this.positiveListener = (positiveListener == null) ?
                defaultListener : positiveListener;

        // A single-button dialog drops any earlier negative text; its negative listener is the
        // no-op, which createDialog wires to cancel.
        this.negativeText = null;
        this.negativeListener = defaultListener;

        dialogPending = true;
        useHelpLayout = false;

        // The request is made only after all fields are stored and the pending mark is set, still
        // under the lock.
        DialogController.getInstance().requestDialog();
    }

    public final synchronized void configureWithNegative(String title,
                                                         String body,
                                                         String negativeText,
                                                         DialogInterface.OnClickListener negativeListener,
                                                         String positiveText,
                                                         DialogInterface.OnClickListener positiveListener) {

        this.title = title;
        this.body = body;
        this.header = null;

        this.negativeText = negativeText;
        this.negativeListener = (negativeListener == null) ?
                defaultListener : negativeListener;

        this.positiveText = positiveText;
        this.positiveListener = (positiveListener == null) ?
                defaultListener : positiveListener;

        dialogPending = true;
        useHelpLayout = false;

        DialogController.getInstance().requestDialog();
    }

    /**
     * Re-arms the stored content without changing it, so the next createDialog builds the same
     * dialog again.
     */
    final synchronized void markPending() {
        dialogPending = true;
    }

    /**
     * Returns null when nothing is pending.
     */
    final synchronized Dialog createDialog(final Activity activity) {

        if (dialogPending == false) {
            return null; // no pending dialog
        }

        dialogPending = false;

        Dialog dialog = null;

        // After either configure method positiveListener is non-null, so a configured dialog
        // always takes this branch.
        if (title != null ||
            body != null ||
            positiveText != null || positiveListener != null) {

            if (useHelpLayout) {

                final Dialog rtn = new Dialog(activity);
                dialog = rtn;
                rtn.setContentView(R.layout.gd_help_dialog);
                rtn.setTitle(title);

                rtn.setContentView(R.layout.gd_help_dialog);

                // Both configure methods set header to null, so this view shows no header text.
                TextView headerTxt = (TextView)rtn.findViewById(R.id.header);
                headerTxt.setText(header);

                TextView bodyTxt = (TextView)rtn.findViewById(R.id.body);
                bodyTxt.setText(body);

                Button okButton = (Button)rtn.findViewById(R.id.okButton);
                if (okButton != null) {
                    okButton.setText(positiveText);
                    // The help layout's OK button only dismisses the dialog; positiveListener is
                    // not called on this path.
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            rtn.dismiss();
                        }
                    });
                }

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity).
                        setTitle(title).setMessage(body);

                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, negativeListener);
                }
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, positiveListener);
                }

                AlertDialog rtn = builder.create();
                dialog = rtn;

                // Without a negative button, cancelling acts as the negative choice.
                if (negativeText == null && negativeListener != null) {
                    // The listener this dialog is built with, not a later configuration's.
                    final DialogInterface.OnClickListener cancelListener = negativeListener;
                    // After configure this routes cancel to the no-op; after configureWithNegative
                    // with null negativeText, back or an outside touch calls that negativeListener
                    // with BUTTON_NEGATIVE.
                    rtn.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }
        }

        // Applied to this dialog and then cleared, so a later dialog cancels on outside touch only
        // if the flag is set again.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        cancelOnTouchOutside = false;

        return dialog;
    }

    private static DialogHelper instance = null;

    /**
     * Retrieves the dialog helper singleton, creating it, if necessary.
     * @return The current dialog helper instance.
     */
    public static synchronized DialogHelper getInstance() {

        if (instance == null) {
            instance = new DialogHelper();
        }

        return instance;
    }

    public final boolean isCancelOnTouchOutside()
    {
        return cancelOnTouchOutside;
    }

    /**
     * Affects only the next dialog createDialog builds, which clears the value afterwards.
     */
    public final void setCancelOnTouchOutside(boolean cancelOnTouchOutside)
    {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

}
