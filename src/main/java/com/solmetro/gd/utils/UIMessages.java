package com.solmetro.gd.utils;

/**
 * The messages the runtime hands its user interface stages (see gd.ui.BlockStage).
 */
public final class UIMessages {
    private UIMessages() {
    }

    /** The screen a message is for. UI_SCREEN_UNLOCK is the runtime's unlock screen, which no block stage draws. */
    public enum Screen {
        UI_SCREEN_BLOCK_REMOTE_LOCKED,
        UI_SCREEN_BLOCK,
        UI_SCREEN_DEVICE_WIPE,
        UI_SCREEN_INTERAPP_LOCK,
        UI_SCREEN_PLEASEWAIT,
        UI_SCREEN_GET_ACCESS_KEY,
        UI_SCREEN_UNLOCK
    }

    /** The state of a stage's dialog. */
    public static class DialogMessage {
        public enum DialogType {
            UI_DIALOG_NONE
        }

        public DialogType dialogType = DialogType.UI_DIALOG_NONE;
    }

    /** A message that puts a screen up. */
    public static class ScreenMessage {
    }

    /** Blocks the app: the screen, the block reason code (0-13) and, for an inter-app lock, its flags. */
    public static class BlockMessage extends ScreenMessage {
        public Screen screen;
        public int reason;
        public boolean installRequired;
        public boolean contactRequired;
        public boolean interAppLockFlag;
        public int interAppLockReason;
        public String bundleId;
    }

    /** Details that follow a screen message. */
    public static class DetailsMessage {
    }

    /** The details of the application an inter-app lock waits for. */
    public static class AppDetailsMessage extends DetailsMessage {
        public Screen screen;
        public boolean contactRequired;
        public String downloadLocation;
        public String bundleId;
        public String appName;
        public String appVersion;
    }
}
