// Stand-in for the runtime's managed clipboard (the runtime is not part of this project).
package com.solmetro.gd.ndkproxy.clipboard;

public final class ClipboardProvider {
    private static final ClipboardProvider instance = new ClipboardProvider();
    private final ClipboardHandler clipboard = new ClipboardHandler();

    public static ClipboardProvider getInstance() {
        return instance;
    }

    public ClipboardHandler getClipboard() {
        return clipboard;
    }
}
