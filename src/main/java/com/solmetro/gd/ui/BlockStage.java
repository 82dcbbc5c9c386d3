package com.solmetro.gd.ui;

import com.solmetro.gd.utils.UIMessages;

/**
 * A stage of the runtime's user interface. The runtime hands it its messages through handleMessage,
 * which passes each to the hook for its kind; a stage overrides the hooks it needs.
 */
public abstract class BlockStage {

    public final void handleMessage(final Object msg) {
        if (msg instanceof UIMessages.DialogMessage) {
            applyState((UIMessages.DialogMessage) msg);
        } else if (msg instanceof UIMessages.DetailsMessage) {
            onInterAppLockMessage((UIMessages.DetailsMessage) msg);
        } else {
            onBlockMessage((UIMessages.ScreenMessage) msg);
        }
    }

    protected void applyState(final UIMessages.DialogMessage state) {
    }

    protected void onBlockMessage(final UIMessages.ScreenMessage blockMsg) {
    }

    protected void onInterAppLockMessage(final UIMessages.DetailsMessage msg) {
    }
}
