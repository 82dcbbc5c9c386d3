/*
 * Turns block, inter-app lock and dialog messages from the base stage into the title, message text
 * and flags that a blocking screen reads through its getters. onBlockMessage clears the
 * per-message flags, records the reason code and dispatches on the screen type to a show method
 * that sets title and message. Several show methods fall back to setBlockMessage, which maps the
 * reason code to localized text. onInterAppLockMessage can build a detailed message first and set
 * interAppLockPending, so a following inter-app lock block message keeps that text instead of
 * replacing it. One shared instance holds all of this state across messages.
 */
package com.solmetro.gd.ui;

import android.os.Build;
import android.text.TextUtils;

import com.solmetro.gd.client.GDClient;
import com.solmetro.gd.ndkproxy.GDDeviceInfo;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.ui.GDBlock;
import com.solmetro.gd.utils.Localizer;
import com.solmetro.gd.utils.UIMessages;

/**
 * Holds the title, message and flags shown on the blocking screen.
 */
public class BlockScreen extends BlockStage {

    /**
     * Created lazily by getInstance; the lock on that method means concurrent first calls still
     * produce a single object.
     */
    private static BlockScreen instance = null;

    private String message;
    private String title;

    /**
     * Set only by showInvalidDevice and cleared at the start of each block message;
     * setBlockMessage reads it to pick its fallback text.
     */
    private boolean wiped;
    private boolean contactRequired;
    private boolean interAppLockFlag;
    private boolean installRequired;
    /**
     * True when onInterAppLockMessage has already built the message for an inter-app lock;
     * checkInterAppLock reads it and clears it.
     */
    private boolean interAppLockPending;
    /**
     * Last dialog type given to applyState; it stays until resetDialogType puts back the none
     * value.
     */
    private UIMessages.DialogMessage.DialogType dialogType = UIMessages.DialogMessage.DialogType.UI_DIALOG_NONE;
    private boolean accessKeyRequested;


    /**
     * Empty until a block message with reason 13 arrives; each such message refreshes it from
     * GDBlock, and other reasons leave the earlier value in place.
     */
    private String agentInfo = "";
    
    private int blockReason;
    
    public static synchronized BlockScreen getInstance() {
        
        if (instance == null) {
            instance = new BlockScreen();
        }
        
        return instance;   
    }
    
    private BlockScreen() {

    }

    @Override
    protected final void applyState(final UIMessages.DialogMessage state) {

        // The base stage handles the state before the dialog type is recorded here.
        super.applyState(state);

        dialogType = state.dialogType;
    }
    
    @Override
    protected final void onBlockMessage(final UIMessages.ScreenMessage blockMsg) {
        
        super.onBlockMessage(blockMsg);

        // The cast expects the base stage to pass a BlockMessage; any other ScreenMessage subtype
        // throws ClassCastException.
        final UIMessages.BlockMessage msg = (UIMessages.BlockMessage) blockMsg;
        
        // Cleared before dispatch so flags from an earlier message don't carry over;
        // installRequired is assigned only after the inter-app check, so an early return keeps its
        // previous value.
        wiped = false;
        contactRequired = false;
        blockReason = msg.reason;
        // 13 is also the code setBlockMessage maps to the MDM-required text.
        if (blockReason == 13) {
            agentInfo = GDBlock.getAgentInfo();
        }
        
        // An inter-app lock screen whose details were already built by onInterAppLockMessage stops
        // here, leaving that message and the title untouched.
        if (checkInterAppLock(msg.screen)) {
            return;
        }
        
        installRequired = msg.installRequired;
        
        switch (msg.screen) {
            
            case UI_SCREEN_BLOCK_REMOTE_LOCKED:
                showRemoteLock(msg.reason);  
                break;
            
            case UI_SCREEN_BLOCK:              
                showBlocked(msg.reason);
                break;
                
            case UI_SCREEN_DEVICE_WIPE:
                showInvalidDevice(msg.reason);
                break;
                
            case UI_SCREEN_INTERAPP_LOCK:
                showInterAppLock(msg);
                break;
                
            // The please-wait screen reuses the access-key setup with the "Authenticating" title.
            case UI_SCREEN_PLEASEWAIT:
                showAccessKeyPrompt(false);
                break;
                
            case UI_SCREEN_GET_ACCESS_KEY:
                accessKeyRequested = true;
                showAccessKeyPrompt(true);
                break;
                
            // An unknown screen type throws an Error, which this class does not catch.
            default:
                throw new Error("No block message for " + BlockScreen.class.getSimpleName());
        }
    }
    
    /**
     * Any other screen clears the pending mark, so a built message is reused only by an inter-app
     * lock message that arrives with no other screen in between. Returns true only for an
     * inter-app lock screen while the mark is set.
     */
    private boolean checkInterAppLock(final UIMessages.Screen lockType) {
        
        if (lockType != UIMessages.Screen.UI_SCREEN_INTERAPP_LOCK) {
            interAppLockPending = false;
            return false;
        }
            
        return interAppLockPending;
    }
    
    @Override
    protected final void onInterAppLockMessage(final UIMessages.DetailsMessage msg) {
        
        super.onInterAppLockMessage(msg);

        final UIMessages.AppDetailsMessage interAppMsg = (UIMessages.AppDetailsMessage) msg;

        // Details for other screens are ignored, leaving the message and the pending mark
        // unchanged.
        if (interAppMsg.screen != UIMessages.Screen.UI_SCREEN_INTERAPP_LOCK)
            return;

        contactRequired = interAppMsg.contactRequired;

        // Without a download location the text asks the user to contact the administrator. It is
        // marked pending only when contactRequired is false; otherwise the next block message
        // reaches showInterAppLock and replaces this text.
        if (TextUtils.isEmpty(interAppMsg.downloadLocation)) {

            message = buildAppDetails("\n\nPlease contact your IT administrator.", null, interAppMsg);

            if (!interAppMsg.contactRequired) {
                interAppLockPending = true;
            }

            return;
        }

        // With a non-null downloadLocation, buildAppDetails passes the download location as the fourth
        // format argument.
        message = buildAppDetails("\n\nPlease obtain from:\n%s", interAppMsg.downloadLocation, interAppMsg);

        // A download location always marks the message pending, whatever contactRequired is.
        interAppLockPending = true;

    }
    
    protected final String getMessage() {
        return message;
    }
    
    protected final String getTitle() {
        return title;
    }
    
    protected final boolean isWiped() {
        return wiped;
    }
    
    protected final boolean isContactRequired() {
        return contactRequired;
    }
    
    protected final boolean isInterAppLockFlag() {
        return interAppLockFlag;
    }
    
    protected final boolean isInstallRequired() {
        return installRequired;
    }

    protected final UIMessages.DialogMessage.DialogType getDialogType() {
        return dialogType;
    }

    /**
     * Puts dialogType back to none; it changes again only on the next applyState.
     */
    protected final void resetDialogType() {
        dialogType = UIMessages.DialogMessage.DialogType.UI_DIALOG_NONE;
    }

    protected final int getBlockReason () {
        return blockReason;
    }

    protected final String getAgentInfo() {
        return agentInfo;
    }

    /**
     * The English template is localized before formatting, so every translation must keep the same
     * placeholders. That is three %s, plus one more when txtInfo holds one. The fourth argument is
     * passed only when downloadLocation is non-null.
     */
    private static String buildAppDetails(final String txtInfo, final String downloadLocation,
                                          final UIMessages.AppDetailsMessage interAppMsg) {

        // The English template is assembled by concatenation and localized as one string, then
        // filled with bundle id, app name and version in that order.
        StringBuilder msg = new StringBuilder();

        msg.append("The authentication application is not installed or an update is required.");

        msg.append("\n\nApplication details:");
        msg.append("\nBundle ID: %s");
        msg.append("\nName: %s");
        msg.append("\nVersion: %s");
        
        msg.append(txtInfo);

        String format = Localizer.localize(msg.toString());

        if (downloadLocation == null)
            return String.format(format, interAppMsg.bundleId, interAppMsg.appName, interAppMsg.appVersion);
        else
            return String.format(format, interAppMsg.bundleId, interAppMsg.appName, interAppMsg.appVersion, downloadLocation);
    }

    
    
    /**
     * A non-empty remote lock message from GDClient is shown as it is; otherwise the reason code
     * picks the text.
     */
    private void showRemoteLock(final int blockReason) {
        
        title = Localizer.localize("Remote Lock");
        
        final String remoteLockMsg = GDClient.getInstance().getRemoteLockMessage();
        
        if (TextUtils.isEmpty(remoteLockMsg)) {
            setBlockMessage(blockReason);
        }
        else {
            message = remoteLockMsg;
        }
    }
    
    private void showBlocked(final int blockReason) {
        
        title = Localizer.localize("Blocked");
        
        setBlockMessage(blockReason);
    }
    
    private void showInvalidDevice(final int blockReason) {
        
        // wiped is set before setBlockMessage so its default case picks the wiped text. For
        // example, an unlisted reason such as 20 gives "Your device has been wiped!" here, but
        // "Application access blocked" through showBlocked.
        wiped = true;
        title = Localizer.localize("Invalid Device");
        
        final String wipeMsg = GDClient.getInstance().getWipeMessage();
        
        if (TextUtils.isEmpty(wipeMsg)) {
            setBlockMessage(blockReason);
        }
        else {
            message = wipeMsg;
        }
        
    }
    
    /**
     * Copies the flags from the block message, then picks the text by interAppLockReason. Reason 1
     * gives the permission text; any other value checks contactRequired first and then
     * installRequired.
     */
    private void showInterAppLock(final UIMessages.BlockMessage msg) {
        
        title = Localizer.localize("Access Blocked");
        
        contactRequired = msg.contactRequired;
        interAppLockFlag = msg.interAppLockFlag;
        installRequired = msg.installRequired;
        final int interAppLockReason = msg.interAppLockReason;

        GDLog.log(14, "InterAppLockReason = " + interAppLockReason);

        switch (interAppLockReason) {
            case 1:
                message = Localizer.localize("This application does not have security permission to communicate with authentication application");
                break;
            default:
                if (msg.contactRequired) {
                    // Only the bundle id fills this template, so its single %s must survive
                    // translation.
                    message = String.format(Localizer.localize("The authentication application is not installed or an update is required.\n\nRetrieving application details:\nBundle ID: %s"), msg.bundleId);
                } else if (msg.installRequired) {
                    String message1 = Localizer.localize("The authentication application is not installed.");
                    String message2 = Localizer.localize("Use the code received from your IT to unlock the application.\n\nNote: If you do not have the code, please, contact your IT organization for assistance");
                    // The two localized parts are joined with a blank line between them.
                    message = message1 + "\n\n" + message2;
                } else {
                    message = Localizer.localize("The authentication application is not installed.");
                }
        }
    }

    /**
     * Both access-key screens clear the message and set contactRequired; prompt chooses only the
     * title.
     */
    private void showAccessKeyPrompt(final boolean prompt) {

        message = "";
        title = Localizer.localize(prompt ? "Retrieving Access Key" : "Authenticating");
        contactRequired = true;
    }

    // Picks the block message text for the given block reason code.
    private void setBlockMessage(final int blockReason) {
        
        // Codes 4 and 5 share the device text; codes not listed, negatives included, fall to the
        // default.
        switch (blockReason) {

            case 0:
                message = Localizer.localize("Wipe/Block key changed");
                break;

            case 1:
                // The "%@" markers are filled in order: the first with the application id, the
                // next with its version.
                message = Localizer.localize("Wipe/Block App Denied").replaceFirst("%@",GDClient.getInstance().getApplicationId()).
                                                           replaceFirst("%@",GDClient.getInstance().getApplicationVersion());
                break;

            case 2:
                message = Localizer.localize("Wipe/Block NEM Mode");
                break;

            case 4:
            case 5:
                // Device text is the model followed by the Android release, so a model "X1" on
                // release 13 gives "X1 Android 13".
                final String device = Build.MODEL + " Android " + Build.VERSION.RELEASE;
                message = Localizer.localize("Wipe/Block Incompliant device").replaceFirst("%@", device);
                break;

            case 3:
                final String gdLibVer = GDDeviceInfo.getClientVersion();
                // The client library version fills the single "%@" marker.
                message = Localizer.localize("Wipe/Block Incompliant lib version").replaceFirst("%@", gdLibVer);
                break;

            case 6:
                message = Localizer.localize("Wipe/Block Rooted");
                break;

            case 7:
                int connTimeout = GDBlock.getConnComplianceTimebomb();
                String pattern;
                // The value is read as hours. Values 1 to 24 are shown in hours, and values above
                // 24 in whole days by integer division, e.g. 50 gives 2. Zero and negatives log
                // and keep the raw value with the days text.
                if (connTimeout > 0 && connTimeout <= 24) {
                    pattern = Localizer.localize("Wipe/Block Connectivity in hours");
                } else if (connTimeout > 24) {
                    pattern = Localizer.localize("Wipe/Block Connectivity in days");
                    connTimeout = connTimeout/24;
                } else {
                    GDLog.log(13, "GDBlockStage.setBlockMessage: Invalid connection compliance value");
                    pattern = Localizer.localize("Wipe/Block Connectivity in days");
                }
                message = String.format(pattern, connTimeout);
                break;

            case 8:
                int maxPwdAttempt = GDBlock.getMaxPwdAttempts();
                // The maximum attempt count from GDBlock fills the localized pattern through
                // String.format.
                message = String.format(Localizer.localize("Wipe/Block Max password attemnts exceeded"), maxPwdAttempt);
                break;

            case 9:
                message = Localizer.localize("FIPS mode is required by your organization and cannot be enabled in the current application. Please contact your IT for support");
                break;

            case 10:
                message = Localizer.localize("FIPS mode is required by your organization and is not compatible with your device. Please contact your IT for support");
                break;

            case 11:
                message = Localizer.localize("FIPS mode is required by your organization and has failed to activate. Please contact your IT for support");
                break;

            case 12:
                message = Localizer.localize("Contact your IT administrator with the following case sensitive unlock-code to get the temporary unlock password.");
                break;

            case 13:
                message = Localizer.localize("Wipe/Block MDM required");
                break;

            default:
                // The fallback text depends on wiped, which only showInvalidDevice sets before
                // calling here.
                message = Localizer.localize(wiped ? "Your device has been wiped!": "Application access blocked");
        }

    }
}
