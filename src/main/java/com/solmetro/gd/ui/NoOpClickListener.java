package com.solmetro.gd.ui;

import android.content.DialogInterface;

/**
 * The listener of a dialog button that needs no action of its own: the dialog just closes.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
