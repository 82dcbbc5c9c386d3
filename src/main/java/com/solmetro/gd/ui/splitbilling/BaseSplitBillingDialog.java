/*
 * Builds the alert dialog that the split-billing prompts share. It inflates one layout and fills
 * in the message and up to three buttons. Each of the four strings is localized and applied only
 * when it is non-empty, and button labels are upper-cased. showInActivity shows the fragment as
 * non-cancelable under a fixed tag. Each visible button calls its DialogInterface listener with
 * the built dialog, so the listener can dismiss it.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.utils.Localizer;

public class BaseSplitBillingDialog extends DialogFragment {

    public final void showInActivity(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        // Back presses and outside touches cannot close the dialog, so only a button ends it. The
        // controller's waiting thread is woken only by a button listener.
        this.setCancelable(false);
        this.show(manager, "SplitBillingUITag");
    }

    protected final Dialog createButtonDialog(String content,
                                        String cancelButtonText, DialogInterface.OnClickListener cancelButtonListener,
                                        String neutralButtonText, DialogInterface.OnClickListener neutralButtonListener,
                                        String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.gd_split_billing_alert_dialog, null);
        builder.setView(view);
        // The dialog is created before the buttons are wired, so each click listener can capture
        // it.
        final AlertDialog dialog = builder.create();

        // content
        if (!TextUtils.isEmpty(content)) {
            String textStr = Localizer.localize(content);
            TextView text = (TextView)view.findViewById(R.id.gd_split_billing_content_text);
            text.setText(textStr);
        }

        // cancel button
        if (!TextUtils.isEmpty(cancelButtonText)) {
            String textStr = Localizer.localize(cancelButtonText);
            Button button = (Button)view.findViewById(R.id.gd_split_billing_cancel_button);
            // A button whose text is null or empty is left as the layout has it and gets no
            // listener.
            button.setVisibility(View.VISIBLE);
            // Upper-cased with the default locale after localizing, so "Agree" shows as "AGREE"
            // when the localizer returns it unchanged.
            button.setText(textStr.toUpperCase());
            button.setOnClickListener(createButtonClickListener(cancelButtonListener, dialog));
        }

        // neutral button
        if (!TextUtils.isEmpty(neutralButtonText)) {
            String textStr = Localizer.localize(neutralButtonText);
            Button button = (Button)view.findViewById(R.id.gd_split_billing_neutral_button);
            button.setVisibility(View.VISIBLE);
            button.setText(textStr.toUpperCase());
            button.setOnClickListener(createButtonClickListener(neutralButtonListener, dialog));
        }

        // positive button
        if (!TextUtils.isEmpty(positiveButtonText)) {
            String textStr = Localizer.localize(positiveButtonText);
            Button button = (Button)view.findViewById(R.id.gd_split_billing_positive_button);
            button.setVisibility(View.VISIBLE);
            button.setText(textStr.toUpperCase());
            button.setOnClickListener(createButtonClickListener(positiveButtonListener, dialog));
        }

        return dialog;
    }

    private View.OnClickListener createButtonClickListener(final DialogInterface.OnClickListener listener, final Dialog dialog) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Passes 0 as the button index, which the controller's listeners ignore. The
                // listener must be non-null for any button that was given text, or the click
                // throws NullPointerException.
                listener.onClick(dialog, 0);
            }
        };
    }
}
