/*
 * Receives Wearable Data Layer callbacks and routes them by kind. Data changes, peer connect and
 * disconnect events, and messages on paths it does not recognise go to the
 * GTWearInterDeviceControl instance from createInstance(). Peer events go to the registered
 * GTWearMessageListener first. Recognised message paths are handled here. Connection and
 * activation paths become ICC intents, and control and data payloads are decoded as DataMaps and
 * tagged with the sender's node id. Policy payloads go to the listener, and pings are only logged.
 * Intents built here go to a service when the device is a watch and to an activity otherwise.
 */
package com.solmetro.gt.wearsupport;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;

import com.solmetro.gt.icc.IntentFactory;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.HashMap;
import java.util.Map;

public class GTWearInterDeviceListenService extends WearableListenerService {

    private static final String TAG = GTWearInterDeviceListenService.class.getSimpleName();

    /**
     * The prompt notification is posted under this ID together with the tag below. The launch
     * intent also carries the ID as an extra keyed by the tag, so the opened activity can tell it
     * came from the prompt.
     */
    public static final int    GT_WEAR_ACTIVATION_PROMPT_ID  = 4275;
    public static final String GT_WEAR_ACTIVATION_PROMPT_TAG = "GTWear_act_prompt";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // The whole event buffer is passed on unchanged after the superclass has seen it.
        GTWearInterDeviceControl.createInstance().onDataChanged(dataEvents);
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        GTLog.log(16, TAG, "GTWear onPeerConnected");

        // The listener is told before the control object, and the control object is told even when
        // no listener is registered.
        GTWearMessageListener messageListener = GTWearInterDeviceControl.createInstance().getGTWearMessageListener();
        if (messageListener != null) {
            peer.getId();
            messageListener.onPeerConnected();
        }
        GTWearInterDeviceControl.createInstance().onNodeConnected(peer);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        GTLog.log(16, TAG, "GTWear onPeerDisconnected");

        // Same order as on connect: the listener first, if present, then the control object.
        GTWearMessageListener messageListener = GTWearInterDeviceControl.createInstance().getGTWearMessageListener();
        if (messageListener != null) {
            GTLog.log(16, TAG, "GTWear onPeerDisconnected calling listener");
            peer.getId();
            messageListener.onPeerDisconnected();
        }
        GTWearInterDeviceControl.createInstance().onNodeDisconnected(peer);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        GTLog.log(16, TAG, "GTWear onMessageReceived " + messageEvent.getPath());

        // Paths are matched exactly, and every matched branch returns, so only unmatched paths
        // reach the forwarding at the end.
        if (messageEvent.getPath().equals("/!gdwear_con_req")  || 
        		messageEvent.getPath().equals("/!gdwear_con_resp")  || 
        		messageEvent.getPath().equals("/!gdwear_act")){
        	launchIccFromMessage(messageEvent);
        	return;
        } else if(messageEvent.getPath().equals("/!gdwear_control")){
        	// The sender's node id is added to the decoded map under "GDWEAR_sending_node" so
        	// later handlers can build a node-tagged reply address.
        	DataMap map = DataMap.fromByteArray(messageEvent.getData());
        	map.putString("GDWEAR_sending_node", messageEvent.getSourceNodeId());
        	processControlMessage(map);
        	return;
        } else if (messageEvent.getPath().equals("/!gdwear_policy")){
        	// Policy maps get no sender node id, because only the policy body is read.
        	DataMap map = DataMap.fromByteArray(messageEvent.getData());
        	processPolicyMessage(map);
        	return;
        } else if (messageEvent.getPath().equals("/!gdwear_data")){
        	DataMap map =DataMap.fromByteArray(messageEvent.getData());
        	// As with control messages, the sender's node id goes into the map before processing.
        	map.putString("GDWEAR_sending_node", messageEvent.getSourceNodeId());
        	processDataMessage(map);
        	return;
        } else if(messageEvent.getPath().equals("/!gdwear_ping")){
        	// A ping is absorbed here and never reaches the control object.
        	GTLog.log(16, TAG, "GTWear onMessageReceived PING message received");
        	return;
        }
        
        GTLog.log(16, TAG, "GTWear onMessageReceived Non GDWear message" + messageEvent.getPath());
        // Any other path, including ones that are not part of this protocol, goes to the control
        // object as the raw MessageEvent.
        GTWearInterDeviceControl.createInstance().onMessageReceived(messageEvent);
        
    }

    /**
     * Handle Good Wear Control messages.
     *
     * @param map control message data
     */
    private void processControlMessage(DataMap map) {

        // DataMap.getInt returns 0 when the key is absent, so a map without a type lands in the
        // default branch.
        int messageType = map.getInt("GDWear_Control_Message_Type");

        GTLog.log(16, TAG, "GTWear processControlMessage Message =  " + messageType);

        switch (messageType) {
        // Type 400 only shows the prompt and is never offered to the listener or forwarded.
        case 400: {         // Notify the user that an activation is available.
            displayStartActivationPrompt();
        }
        break;

        default: {          // Offer to the listener, otherwise forward as ICC.
            boolean intercepted = false;

            // The listener gets the first chance; returning true consumes the message.
            GTWearMessageListener messageListener = GTWearInterDeviceControl.createInstance().getGTWearMessageListener();
            if (messageListener != null) {
                String payload = map.getString("GDWear_Control_Message_Payload");
                String sourceNode = map.getString("GDWEAR_sending_node");
                // Messages arriving on this path are always reported with proxied_connection
                // false.
                intercepted = messageListener.onControlMessage(messageType, payload, sourceNode, false);
            }
            // A message is forwarded when there is no listener or the listener did not consume it,
            // and type 403 is dropped in both cases. Example: type 401 not consumed becomes
            // forwardControlMessage(401, node, payload); note the node comes before the payload
            // there.
            if (messageListener == null || intercepted == false) {
                if(messageType != 403) // message type 403 is never forwarded
                    forwardControlMessage(messageType,
                            map.getString("GDWEAR_sending_node"),
                            map.getString("GDWear_Control_Message_Payload"));
            }
        }
        }
    }

    @SuppressLint("NewApi")
    private void displayStartActivationPrompt(){

        // The prompt opens the app's own launcher activity, marked with the prompt extra.
        Intent activityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        activityIntent.putExtra(GT_WEAR_ACTIVATION_PROMPT_TAG, GT_WEAR_ACTIVATION_PROMPT_ID);
        GTLog.log(16, TAG, "GTWear displayStartActivationPrompt Activity Main Intent =  " + activityIntent.toString());

        Resources res = getResources();
        // The drawables are looked up by name at run time in the hosting app's package, not
        // through generated R constants.
        int logoID = res.getIdentifier("gdwear_notification_arrow", "drawable", getPackageName());
        int iconID = res.getIdentifier("gdwear_setup_arrow", "drawable", getPackageName());

        String title;
        try {
            // The app label resource is tried first. If it cannot be resolved, loadLabel supplies
            // the label through the package manager.
            int stringId = getApplicationInfo().labelRes;
            title = getString(stringId);
        } catch (Resources.NotFoundException ex) {
            title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }

        // FLAG_ONE_SHOT lets the action fire once, and FLAG_CANCEL_CURRENT cancels an earlier
        // pending intent with request code 0, so only the newest prompt's action works.
        PendingIntent activityPendingIntent =
            PendingIntent.getActivity(getApplicationContext(), 0, activityIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        // The "Set Up" action is shown on the watch through the WearableExtender.
        Notification.Builder builder = new Notification.Builder(this)
        .setSmallIcon(logoID)
        .setContentTitle(title)
        .setContentText("Set up requested")
        .setAutoCancel(true)
        .extend(new Notification.WearableExtender()
                .addAction(new Notification.Action(
                        iconID, "Set Up", activityPendingIntent))
                        .setContentIcon(logoID).setContentIconGravity(Gravity.END).setHintHideIcon(true));
        // Maximum priority makes the prompt show as prominently as the platform allows.
        builder.setPriority(Notification.PRIORITY_MAX);

        /* make a notification and exit */
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing the same tag and ID replaces any prompt still shown instead of stacking a second
        // one.
        notificationManager.notify(GT_WEAR_ACTIVATION_PROMPT_TAG, GT_WEAR_ACTIVATION_PROMPT_ID, builder.build());
    }

    /**
     * Connect, start or forward the received message as an ICC on this device.
     * @param messageEvent The message
     */
    private void launchIccFromMessage(MessageEvent messageEvent){
    	// If passing an ICC then use the payload intent
    	Intent intent = IntentFactory.createIntent();
    	
    	// The message payload is a DataMap holding the URI string and two address strings for the
    	// intent.
    	DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
    	String mURIPayload = dataMap.getString("GDWEAR_Intent_Payload");
    	String mFromAddr = dataMap.getString("GDWEAR_Intent_Extra_Title");
    	String mToAddr = dataMap.getString("GDWEAR_Intent_Extra_CC");
    	
    	intent.setData(Uri.parse(mURIPayload));

    	// Add recipient and target
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The two address strings are copied into EXTRA_TITLE and EXTRA_CC unchanged. EXTRA_BCC
    	// always names the same activity class on both devices.
    	intent.putExtra(Intent.EXTRA_TITLE, mFromAddr);
    	intent.putExtra(Intent.EXTRA_CC, mToAddr);
    	intent.putExtra(Intent.EXTRA_BCC, "com.solmetro.gt.ndkproxy.icc.IccActivity");

    	// A watch routes the intent to a service. On a phone, "/!gdwear_con_resp" goes to
    	// IccActivity, while "/!gdwear_con_req" and "/!gdwear_act" go to GDIccReceivingActivity.
    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {	// Is a watch
    		intent.setClassName(getPackageName(), "com.solmetro.gdwearable.icc_control.GDIccService");
    		startService(intent);
    	} else {														// Is a smart phone
    		if(messageEvent.getPath().equals("/!gdwear_con_resp")){
        		intent.setClassName(getPackageName(), "com.solmetro.gt.ndkproxy.icc.IccActivity");
    		} else {
    			intent.setClassName(getPackageName(), "com.solmetro.gd.GDIccReceivingActivity");
    		}
    		// FLAG_ACTIVITY_NEW_TASK was added above because the activity is started from a
    		// service context.
    		startActivity(intent);
    	}
    }

    /**
     * Forward on messages from the phone to be handled by the service
     * @param messageType Number identifying the message type
     * @param sendingNode The node the message was sent from
     * @param payload   The payload
     */
    private void forwardControlMessage(int messageType, String sendingNode, String payload) {
        GTLog.log(16, TAG, "createIntentAndProcessControlMessage");
        Intent intent = IntentFactory.createIntent();

        // Add recipient and target
        String address = WearAddressUtil.addNodeId(getPackageName(), sendingNode);

        // The reply address is this package tagged with the sender node. For package "pkg" and
        // node "n1" it is "!!GDWEAR!!NODE_S!!n1NODE_E!!pkg". The map is sized for its three
        // entries.
        Map<String, Object> driverRequest = new HashMap<String, Object>(3);

        driverRequest.put("GDWear_Control_Message_Type", messageType);
        driverRequest.put("GDWear_Control_Message_Payload", payload);
        driverRequest.put("GDWEAR_sending_node", sendingNode);

        // IntentFactory.createUriString turns the address, three fixed strings and the map into
        // the URI the intent carries.
        String data =  IntentFactory.createUriString(address, "sc2", "CONTROL_MESSAGE", "1", driverRequest);
        intent.setData(Uri.parse(data));

        // Add recipient and target
        intent.putExtra(Intent.EXTRA_TITLE, address);
        // EXTRA_TITLE gets the node-tagged address, while EXTRA_CC gets the bare package name.
        intent.putExtra(Intent.EXTRA_CC, getPackageName());
        intent.putExtra(Intent.EXTRA_BCC, "com.solmetro.gt.ndkproxy.icc.IccActivity");

        // Unlike launchIccFromMessage, a phone always uses GDIccReceivingActivity here. The
        // new-task flag is added only in that branch because only an activity start needs it.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {    // Is a watch
            intent.setClassName(getPackageName(), "com.solmetro.gdwearable.icc_control.GDIccService");
            startService(intent);
        } else {                                                        // Is a smart phone
            intent.setClassName(getPackageName(), "com.solmetro.gd.GDIccReceivingActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    /**
     * Static, and uses no service state; the result reaches only the message listener.
     */
    private static void processDataMessage(DataMap dataMessage) {

        GTLog.log(16, TAG, "onDataReceived");
        String requestID = dataMessage.getString("GDWear_data_request_id");
        String data = dataMessage.getString("GDWear_data_body");
        dataMessage.getInt("GDWear_data_sequence_id");
        String destination = dataMessage.getString("GDWEAR_destination_addr");
        int messageType = dataMessage.getInt("GDWear_message_type");
        String fileName = dataMessage.getString("GDWear_data_filename");
        String sourceNode = dataMessage.getString("GDWEAR_sending_node");

        // The source is rebuilt as the destination address tagged with the sender node.
        // Destination "!!GDWEAR!!x" with node "n1" gives "!!GDWEAR!!NODE_S!!n1NODE_E!!x".
        sourceNode = WearAddressUtil.addNodeId(destination, sourceNode);
        
        // Pass through to listening objects.
        GTLog.log(16, TAG, "GDWear onMessageReceived requestID = " + requestID);

        // With no listener registered, the data message is dropped after logging.
        GTWearMessageListener messageListener = GTWearInterDeviceControl.createInstance().getGTWearMessageListener();
        if(messageListener!=null) {
            messageListener.onDataReceived(sourceNode, requestID,
                    data, messageType, fileName);
        }

    }

    private static void processPolicyMessage(DataMap policyMessage) {
        GTLog.log(16, TAG, "processPolicyMessage");

        String policyBlob = policyMessage.getString("GDWear_policy_body");

        // The policy body is passed through as a single string without parsing.
        GTWearMessageListener messageListener = GTWearInterDeviceControl.createInstance().getGTWearMessageListener();
        if(messageListener!=null) {
            messageListener.onPolicyReceived(policyBlob);
        }
    }

    /**
     * No setup of its own; all lifecycle work stays in WearableListenerService.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
