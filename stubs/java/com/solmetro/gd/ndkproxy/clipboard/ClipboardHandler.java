// Stand-in for the runtime's managed clipboard (the runtime is not part of this project). It is
// managed while the application config turns data protection on ("copyPasteOn"): clips then stay
// inside the runtime and the system clipboard, which other apps read, never sees them. Otherwise
// the system clipboard is used.
package com.solmetro.gd.ndkproxy.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.solmetro.gd.GDAndroid;

public final class ClipboardHandler {
    private ClipData managedClip;

    public boolean isManaged() {
        return Boolean.TRUE.equals(GDAndroid.getInstance().getApplicationConfig().get("copyPasteOn"));
    }

    public synchronized void setPrimaryClip(ClipData clip) {
        if (isManaged()) {
            managedClip = clip;
        } else {
            system().setPrimaryClip(clip);
        }
    }

    public synchronized ClipData getPrimaryClip() {
        return isManaged() ? managedClip : system().getPrimaryClip();
    }

    private static ClipboardManager system() {
        return (ClipboardManager) GDAndroid.getInstance().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
