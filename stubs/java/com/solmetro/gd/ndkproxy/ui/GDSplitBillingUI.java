// Stand-in for the runtime's split-billing bridge (the runtime is not part of this project): the
// choices a split-billing dialog returns to it.
package com.solmetro.gd.ndkproxy.ui;

public final class GDSplitBillingUI {
    private GDSplitBillingUI() {
    }

    public enum UserChoice {
        SB_AGREE,
        SB_AGREE_DONT_SHOW_AGAIN,
        SB_AGREE_THIS_TIME_ONLY,
        SB_DISABLE_DATA
    }
}
