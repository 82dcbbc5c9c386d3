/*
 * Sends side-channel messages either to a wearable node or, within the device, as an Intent to
 * another app's activity, and checks beforehand whether a target can receive them. Addresses
 * accepted by WearAddressUtil.isGdWearAddress take the wear path: a GTWearInterDeviceControl
 * handle is created and connected for that one call. Other targets are resolved against ICC
 * activities listed by IccIntentQuery, or are addressed with an IntentFactory URI and
 * startActivity. Results are int codes where 1 means success. Besides the log tag, the only field
 * is the Context.
 */
package com.solmetro.gt.sidechannel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.icc.IntentFactory;
import com.solmetro.gt.messaging.InterDeviceManager;
import com.solmetro.gt.wear.IccIntentQuery;
import com.solmetro.gt.wear.InstalledAppResult;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.wearsupport.GTWearInterDeviceControl;
import com.solmetro.gt.wearsupport.WearAddressUtil;

import java.util.List;
import java.util.Map;

public final class SideChannelSignaller
{
    private static final String logTag = SideChannelSignaller.class.getSimpleName();

    private final Context context;

    public SideChannelSignaller(Context context)
    {
        GTLog.log(16, logTag, "SideChannelSignallingServiceImpl(): IN\n");
        this.context = context;
        GTLog.log(16, logTag, "SideChannelSignallingServiceImpl(): OUT\n");
    }

    /**
     * Wear addresses are accepted without any lookup, with the address standing in as both package
     * and activity name. Otherwise resolveTargetActivity decides, and the local boolean only feeds
     * the exit log.
     */
    @SuppressWarnings("boxing")
    public InstalledAppResult canSendSideChannelData(String packageOrFullyQualifiedActivityName)
    {
        GTLog.log(16, logTag, "canSendSideChannelData(" + packageOrFullyQualifiedActivityName + ") IN\n");
        boolean result = false;
        InstalledAppResult appResult = null;

        //If this is a Wear Address, do the wear thing
        if (WearAddressUtil.isGdWearAddress(packageOrFullyQualifiedActivityName))
        {
            GTLog.log(16, logTag, "canSendSideChannelData GDWear Message");
            appResult = new InstalledAppResult(true, packageOrFullyQualifiedActivityName, packageOrFullyQualifiedActivityName);
        }
        else
        {
            appResult = resolveTargetActivity(context, packageOrFullyQualifiedActivityName);

            if (appResult.isInstalled())
            {
                result = true;
            }
        }

        GTLog.log(16, logTag, "canSendSideChannelData(" + packageOrFullyQualifiedActivityName + ") OUT: " + result + "\n");

        return appResult;
    }

    /**
     * Returns null when connect does not report 1, otherwise the node id of this device.
     */
    public String getLocalWearNodeId()
    {
        String nodeId = null;
        GTWearInterDeviceControl handle = GTWearInterDeviceControl.createInstance();
        int connectResult = handle.connect(this.context);
        if (connectResult == 1)
        {
            nodeId = handle.getLocalNodeID();
            handle.close();
        }
        return nodeId;
    }

    /**
     * Returns the wear handle's own codes on the wear path, or 104/105 when connection info is
     * missing. On the intent path it returns 1 when sent, 2 when no activity matches and 3 when
     * the platform refuses the launch.
     */
    @SuppressWarnings("boxing")
    public int sendSideChannelData(String wearAddress, String targetPackage,
        String receivingActivityName, String dataType, String source,
        String messageId, Map<String, Object> sideChannelData)
    {
        GTLog.log(16, logTag, "sendSideChannelData(): IN " + wearAddress + " " + targetPackage + " " +
                            receivingActivityName + "\n");

        GTLog.log(14, logTag, "sendSideChannelData() sending: " + messageId + "=>" +targetPackage + "\n");

        // If this is a Wear Address, do the wear thing

        if (WearAddressUtil.isGdWearAddress(wearAddress))
        {
            GTWearInterDeviceControl handle = GTWearInterDeviceControl.createInstance();

            int connectResult = handle.connect(this.context);
            // The handle is closed before each early return so that no connection stays open after
            // the call.
            if (connectResult != 1) {
                handle.close();
                return connectResult;
            }

            // Append GD handshake data to the side channel uri here
            InterDeviceManager interDeviceMgr = InterDeviceManager.getInstance();
            if (interDeviceMgr == null) {
                handle.close();
                return 104;
            }
            InterDeviceManager.ConnectionInfo connInfo = interDeviceMgr.createConnectionInfo();
            // A null connInfo is allowed and only leaves the app id and version out of the URI,
            // but a non-null one that lacks either field aborts with 105.
            if (connInfo!=null && (connInfo.secondary==null || connInfo.primary==null)) {
                handle.close();
                return 105;
            }
            // buildSideChannelUri adds its keys to the caller's sideChannelData map itself, so the
            // caller sees them afterwards.
            String uriString = buildSideChannelUri(handle.getLocalNodeID(), connInfo, wearAddress, dataType, messageId, source, sideChannelData);

            Uri.parse(uriString);

            int sendMessageResult;

            // When a node id can be taken from the address, the message goes straight to that
            // node; otherwise the address-only sendMessage is used. The last argument tags the
            // message with "!!GDWEAR!!" plus this app's package name.
            String nodeId = WearAddressUtil.extractNodeId(wearAddress);
            if ( nodeId != null)
            {
                sendMessageResult = handle.sendMessageToNode(nodeId, messageId, uriString, wearAddress, "!!GDWEAR!!" + this.context.getPackageName());
            }
            else
            {
                sendMessageResult = handle.sendMessage(messageId, uriString, wearAddress, "!!GDWEAR!!" + this.context.getPackageName());
            }

            handle.close();

            return sendMessageResult;
        }

        // Intra device intent

        Uri sideChannelUri = Uri.parse(IntentFactory.createUriString(wearAddress, dataType, messageId, source, sideChannelData));

        GTLog.log(16, logTag, "sendSideChannelData(): Intra Device Intent uri string is: " + sideChannelUri.toString());

        // The intent is made explicit: the package is set, and the class is either the given
        // activity or IccActivity's class name inside the target package.
        Intent intent = IntentFactory.createIntent();
        intent.setData(sideChannelUri);
        intent.setPackage(targetPackage);

        if (receivingActivityName != null)
        {
            GTLog.log(16, logTag, "sendSideChannelData() dest activity:" + receivingActivityName + "\n");
            GTLog.log(16, logTag, "sendSideChannelData() dest package:" + targetPackage + "\n");

            intent.setClassName(targetPackage, receivingActivityName);
        }
        else
        {
            GTLog.log(16, logTag, "sendSideChannelData() dest activity:" + IccActivity.class.getName() + "\n");

            intent.setClassName(targetPackage, IccActivity.class.getName());
        }

        // NEW_TASK is required when the Context is not an Activity, and EXCLUDE_FROM_RECENTS keeps
        // the receiving activity out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try
        {
            GTLog.log(16, logTag, "sendSideChannelData(): target app is: " + targetPackage + ", sender is: " + this.context.getPackageName() + "/" +
                                (receivingActivityName == null ? IccActivity.class.getName() : receivingActivityName) +"\n");

            // Standard extra keys are reused to carry the wear address, the sender package and the
            // ICC activity class name, so the receiver must read these same keys.
            intent.putExtra(Intent.EXTRA_TITLE, wearAddress);
            intent.putExtra(Intent.EXTRA_CC, this.context.getPackageName());
            intent.putExtra(Intent.EXTRA_BCC, IccActivity.class.getName());
            
            this.context.startActivity(intent);

            GTLog.log(16, logTag, "sendSideChannelData(): sent intent\n");
        }
        catch (ActivityNotFoundException err)
        {
            GTLog.log(12, logTag, "sendSideChannelData(): activity not found\n");

            return 2;
        }
        catch (SecurityException err)
        {
            GTLog.log(12, logTag, "sendSideChannelData(): permission denied. App is not able to communicate with specified app\n");

            return 3;
        }

        GTLog.log(16, logTag, "sendSideChannelData(): OUT\n");

        return 1;
    }


    /**
     * Only wear addresses are supported; any other address returns 2. The sending node id is added
     * to the caller's Bundle under the same key that buildSideChannelUri uses.
     */
    public int sendSideChannelBundle(String wearAddress, String target, Bundle bundle)
    {
        GTLog.log(16, logTag, "sendSideChannelData(): IN " + wearAddress + "\n");

            
        if (WearAddressUtil.isGdWearAddress(wearAddress))
        {
            GTWearInterDeviceControl handle = GTWearInterDeviceControl.createInstance();
            int connectResult = handle.connect(this.context);
            if (connectResult != 1)
                return connectResult;

            // Add node ID to the bundle
            bundle.putString("GDWEAR_sending_node", handle.getLocalNodeID());

            int sendMessageResult;

            String nodeId = WearAddressUtil.extractNodeId(wearAddress);
            if (nodeId != null)
                sendMessageResult = handle.sendMessageToNode(nodeId, target, bundle);
            else
                sendMessageResult = handle.sendMessage(target, bundle);

            handle.close();

            return sendMessageResult;
        }

        GTLog.log(16, logTag, "sendSideChannelData Bundle Not supported for non GDWear inter device communication");
        return 2;
    }

    /**
     * Puts the sending node, and the app id and version when connInfo is present, into the map
     * before encoding it, so the receiver gets them as URI data.
     */
    private static String buildSideChannelUri(String localNodeID, InterDeviceManager.ConnectionInfo connInfo, String dataUri, String dataType,
                                              String messageId, String source, Map<String, Object> sideChannelData) {

        sideChannelData.put("GDWEAR_sending_node", localNodeID);
        if (connInfo!=null) {
            sideChannelData.put("GDWEAR_gdappid", connInfo.primary);
            sideChannelData.put("GDWEAR_gdappversion", connInfo.secondary);
        }
        return IntentFactory.createUriString(dataUri, dataType, messageId, source, sideChannelData);
    }

    /**
     * Picks one installed ICC activity for a target string, skipping this library's own
     * IccActivity. A match on "package.activity" overrides any earlier result. A package match
     * fills an empty result, or replaces one whose activity is the old receiver. A bare
     * activity-name match only fills an empty result. The result stays not-installed when the
     * query returns null.
     */
    private static InstalledAppResult resolveTargetActivity(Context context, String target)
    {
        List<ResolveInfo> intentActivities = IccIntentQuery.queryIccActivities(context);
        InstalledAppResult result = new InstalledAppResult(false, null, null);

        if (intentActivities == null)
        {
            // return 0 (false) by default
            GTLog.log(16, logTag, "isAppInstalled(" + target + ") " + result.isInstalled() + "\n");
            return result;
        }

        // An activity with this name is a fallback, so a later package match in the same app takes
        // its place.
        final String old_GD_iccReceiver = "com.solmetro.gd.GDIccReceivingActivity";

        for (ResolveInfo info : intentActivities)
        {
            // skip our own ICC activity
            if (info.activityInfo.name.equalsIgnoreCase(IccActivity.class.getName())) {
                continue;
            }
            
            if (target.equalsIgnoreCase(info.activityInfo.packageName + "." + info.activityInfo.name))
            {
                // target == activity name
                GTLog.log(16, logTag, "isAppInstalled(" + target + ") TRUE \n");
                result = new InstalledAppResult(true, info.activityInfo.packageName, info.activityInfo.name);
            }
            else if (target.equalsIgnoreCase(info.activityInfo.packageName))
            {
                // target == package name
               
                if (!result.isInstalled())
                {
                    result = new InstalledAppResult(true, info.activityInfo.packageName, info.activityInfo.name);
                }
                else if (result.isInstalled() && result.getActivityName().equals(old_GD_iccReceiver))
                {
                    result = new InstalledAppResult(true, info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            else if (target.equalsIgnoreCase(info.activityInfo.name))
            {
                // target == activity name
                GTLog.log(16, logTag, "isAppInstalled(" + target + ") TRUE \n");
                
                if (!result.isInstalled())
                {
                    result = new InstalledAppResult(true, info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }

        // Second pass: the last dotted segment is dropped and the rest is treated as a package, so
        // "com.example.app.Receiver" is looked up as "com.example.app".
        if (result.isInstalled() == false)
        {
            // We haven't found the result yet, try harder by splitting the package/activity name
            final int lastDotPosition = target.lastIndexOf(".");
            // lastIndexOf gives -1 when there is no dot and 0 for a leading dot, and neither
            // leaves a usable package name.
            if (lastDotPosition <= 0)
            {
                // Badly formatted activity/package name

                GTLog.log(12, logTag, "isAppInstalled(" + target + ") IN - badly formatted Activity name");

                return result;
            }

            final String packageName = target.substring(0, lastDotPosition);
            
            for (ResolveInfo info : intentActivities)
            {
                // skip our own ICC activity
                if (info.activityInfo.name.equalsIgnoreCase(IccActivity.class.getName())) {
                    continue;
                }
                
                // Uses the same package rule as the first pass: the first match wins unless it is
                // the old receiver.
                if (packageName.equalsIgnoreCase(info.activityInfo.packageName))
                {
                    // target == package name
                    if (!result.isInstalled())
                    {
                        result = new InstalledAppResult(true, info.activityInfo.packageName, info.activityInfo.name);
                    }
                    else if (result.isInstalled() && result.getActivityName().equals(old_GD_iccReceiver))
                    {
                        result = new InstalledAppResult(true, info.activityInfo.packageName, info.activityInfo.name);
                    }
                }
            }
        }

        GTLog.log(16, logTag, "isAppInstalled(" + target + ") " + result.isInstalled() + "\n");

        return result;
    }
}
