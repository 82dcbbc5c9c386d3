// Stand-in for the runtime's managed clipboard (the runtime is not part of this project).
package com.solmetro.gd.ndkproxy.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;

/** Clips for the managed clipboard. */
public final class GDClipData {
    public static final String LABEL = "GD";

    private GDClipData() {
    }

    public static ClipData fromText(CharSequence text) {
        return new ClipData(LABEL, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(text));
    }
}
