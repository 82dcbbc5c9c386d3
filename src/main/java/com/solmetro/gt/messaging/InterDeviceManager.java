/*
 * Coordinates messaging between paired devices through one process-wide instance. It holds the
 * current main or sub container, the active InterDeviceConnection and the activation state
 * machine. Outgoing control, policy and command messages become WearMessageTask or
 * CommandRequestTask objects queued on the channel's messenger through TaskQueue. Incoming control
 * types run a handshake: 401 carries a signed container id, a verified one is answered with 402,
 * and 402 releases the one request stored by requestAuth. Connect requests and responses exchange
 * public keys, signed sequence numbers and an encrypted auth key, all checked against the link
 * key. Call getInstance(Context) first, then initialize, before any messaging.
 */
package com.solmetro.gt.messaging;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Base64;

import com.solmetro.gt.icc.ActivationParams;
import com.solmetro.gt.icc.ActivationResult;
import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.icc.AuthServerListener;
import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.icc.Container;
import com.solmetro.gt.icc.ContainerListener;
import com.solmetro.gt.icc.MainContainer;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.icc.SubContainer;
import com.solmetro.gt.messaging.dispatch.IccMessage.ParsedParams;
import com.solmetro.gt.messaging.dispatch.InterDeviceMessenger;
import com.solmetro.gt.ndkproxy.icc.IccChannel;
import com.solmetro.gt.ndkproxy.icc.IccMessageUtil;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;
import com.solmetro.gt.wear.ClientHandshake;
import com.solmetro.gt.wear.ServerSettings;
import com.solmetro.gt.wearsupport.GTWearConnectionNotifier;
import com.solmetro.gt.wearsupport.GTWearInterDeviceControl;
import com.solmetro.gt.wearsupport.GTWearMessageListener;
import com.solmetro.gt.wearsupport.WearAddressUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GTWearMessageListener so that the wear control object created in initialize delivers
 * incoming data and policy messages to this instance.
 */
public class InterDeviceManager implements StatusCallback, GTWearMessageListener {
    private static final String TAG = InterDeviceManager.class.getSimpleName();

    /**
     * Created by the first getInstance(Context) call and then kept for the life of the process.
     */
    private static InterDeviceManager instance;

    /**
     * The channel, signaller and messenger are all set together in initialize and are null before
     * it.
     */
    private IccChannel iccHandler;
    private SideChannelSignaller signaller;
    private Messenger messenger;

    /**
     * Wherever both containers are checked, mainContainer is checked first and decides; the sub
     * container counts only when no main container is set.
     */
    MainContainer mainContainer;
    SubContainer subContainer;
    /**
     * Null while no activation runs. processStartSubContainerActivation or
     * processSubContainerActivation sets it, and onActivationResult clears it.
     */
    ActivationStateMachine subActivation;

    /**
     * Listeners are parked here only when they are set before initialize, which then attaches them
     * to sessionManager.
     */
    ClientListener clientListener;
    ClientCallback statusListener;
    ContainerListener listener;

    /**
     * A deferred sub container activation and its device id, consumed by initialize once wear
     * support has loaded.
     */
    private boolean pendingSubActivation = false;
    private String pendingSubDeviceId = null;

    private Context context;
    /**
     * Set when a sub container asked for local re-authentication after a failed 401 check.
     * processConResp clears it and sends 402 once the auth key arrives.
     */
    private boolean reauthRequired;

    /**
     * Later calls return the existing instance and ignore the context passed in.
     */
    public static InterDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new InterDeviceManager(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static InterDeviceManager getInstance() {
        return instance;
    }

    /**
     * sessionManager stays null until initialize runs. connection is the current session; an
     * outgoing connect in processSendRequest or an accepted request in processConReq replaces it.
     */
    InterDeviceMessenger sessionManager;
    InterDeviceConnection connection;

    private InterDeviceManager(Context context) {
    	this.context = context;
    }

    /**
     * Must run before any messaging, because messenger, signaller and sessionManager are
     * used elsewhere without null checks. Listeners registered earlier were parked in fields and
     * are handed to sessionManager here.
     */
    public void initialize(IccChannel iccHandler, SideChannelSignaller signaller) {
        this.iccHandler = iccHandler;
        this.signaller = signaller;
        // Every task this class creates is queued on this messenger through TaskQueue.
        this.messenger = this.iccHandler.getMessenger();

        boolean hasGoogleWear =  true;
        // Registers this object and the connection notifier with the wear control. If the wear
        // classes are missing at runtime, NoClassDefFoundError is caught and the wear-dependent
        // steps at the end are skipped.
        try {
            GTWearInterDeviceControl control = GTWearInterDeviceControl.createInstance();
            control.registerGTWearMessageListener(this);
            control.registerClientWearableListenerService(GTWearConnectionNotifier.getInstance());
        }
        catch (NoClassDefFoundError e) {
            GTLog.log(14, TAG, "GooglePlayServices lib not linked to app so can't use InterDevice comms");
            hasGoogleWear = false;
        }
        // sessionManager is created only here, so listeners set before this point were held in
        // fields and are attached just below.
        sessionManager = InterDeviceMessenger.getInstance(signaller);
        if (clientListener != null) {
            sessionManager.setSendCallback(clientListener);
        }
        if (statusListener != null) {
            sessionManager.setReplyCallback(statusListener);
        }

        if (hasGoogleWear) {
            // An activation deferred earlier starts now with the stored device id, and both
            // pending fields are cleared.
            if (this.pendingSubActivation) {
                this.pendingSubActivation = false;
                this.processStartSubContainerActivation(this.pendingSubDeviceId);
                this.pendingSubDeviceId = null;
            } else if (mainContainer != null){
                GTLog.log(16, TAG, "setupInterDeviceManager() - prompt reauth of running connected apps");
                sendControlMessage(403, "!!GDWEAR!!");
            }
        }
    }

    public void setMainContainer(MainContainer container) {
        mainContainer = container;
    }

    public void setListener(ContainerListener listener) {
        this.listener = listener;
    }

    /**
     * Before initialize, the listener is stored and attached later; after it, the listener goes
     * straight to sessionManager and the field is left untouched.
     */
    public void setClientListener(ClientListener listener) {
        if (sessionManager != null) {
            sessionManager.setSendCallback(listener);
        } else {
            clientListener = listener;
        }
    }

    /**
     * Same deferral as setClientListener, for the reply callback.
     */
    public void setStatusListener(ClientCallback listener) {
        if (sessionManager != null) {
            sessionManager.setReplyCallback(listener);
        } else {
            statusListener = listener;
        }
    }

    @Override
    public void onStatusChanged(int status) {

    }

    /**
     * With no main container this returns true, so processConReq rejects with 507 only when a main
     * container forbids sub containers.
     */
    public boolean isSubContainersAllowed(){
    	boolean allowed = true;
    	if (mainContainer != null){
    		allowed = mainContainer.isSubContainerAllowed();
    	}
    	return allowed;
    }

    /**
     * Returns an empty string without a main container; processConReq sends this value as the sub
     * container policy entry of its reply.
     */
    private String getSubContainerPolicy(){
    	String container = "";
    	if (mainContainer != null){
    		container = mainContainer.getSubContainerPolicy();
    	}
    	return container;
    }

    private void refreshSubContainer(){
        if (subContainer != null) {
        }
    }

    /**
     * Fills in the connection's remote device id from the sub container when the connection has
     * none. connection must be non-null here. The id stays null when there is no sub container or
     * when the sub container knows no remote device.
     */
    private void ensureRemoteDeviceId() {
        if (connection.getRemoteDeviceId() != null){
            return;
        }
        // retrieve the remote device ID from the sub container
        if (subContainer != null) {
            String remoteDeviceId = subContainer.getRemoteDeviceId();
            if (remoteDeviceId == null){
            GTLog.log(12, TAG, "retrieveLinkKey ERROR remote deviceID not found");
                return;
            }
            connection.setRemoteDeviceId(remoteDeviceId);
        }
    }

    /**
     * Returns the link key shared with the connection's remote device, or null when that device is
     * unknown or no container is set. processConReq and processConResp pass this key to every
     * signature they make or check, so both sides must hold the same key for the peer.
     */
    public String getLinkKey() {

        GTLog.log(16, TAG, "retrieveLinkKey()");

        ensureRemoteDeviceId();
        String remoteDevice = connection.getRemoteDeviceId();
        if (remoteDevice == null){
            return null;
        }

        // Identify if device is Main/Sub
    	if (mainContainer != null) {
            // Main container
            GTLog.log(16, TAG, "retrieveLinkKey MainContainer()");
            return mainContainer.getLinkKey(remoteDevice);
    	}

        if (subContainer != null) {
            // Sub Container
            GTLog.log(16, TAG, "retrieveLinkKey SubContainer()");
            return subContainer.getLinkKey(remoteDevice);
        }
        return null;
    }

    /**
     * Holder returned by createConnectionInfo; both fields start as null.
     */
    public final class ConnectionInfo {
        public String primary = null;
        public String secondary = null;
    }

    /**
     * Returns null whenever no sub container is set.
     */
    public ConnectionInfo createConnectionInfo() {
        ConnectionInfo bundle;
        if (subContainer != null) {
            StringBuffer primaryImpl = new StringBuffer();
            StringBuffer secondaryImpl = new StringBuffer();
            bundle = new ConnectionInfo();
            bundle.primary = primaryImpl.toString();
            bundle.secondary = secondaryImpl.toString();
            if (bundle.primary != null && bundle.secondary != null) {
                return bundle;
            }
        }

        return null;
    }

    public void onPeerConnected () {
        if (listener != null) {
        }
    }

    public void onPeerDisconnected () {
        GTLog.log(16, TAG, "onNodeDisconnected");
        if (listener != null) {
            GTLog.log(16, TAG, "GTWear onNodeDisconnected calling listener");
        }
    }

    /**
     * Passes the inbound data to sessionManager along with the current connection, so initialize
     * must have run.
     */
    @Override
    public void onDataReceived(String requestId, String serviceCode,
    		String sourceAddress, int errorCode, String message){
        sessionManager.sendInboundData(connection, requestId, serviceCode, sourceAddress, errorCode, message);
    }

    /**
     * The policy arrives as Base64 text of the bytes that the sender's WearMessageTask encrypted
     * with its session.
     */
    @Override
    public void onPolicyReceived(String policy){
        GTLog.log(16, TAG, "onPolicyMessageReceived ( )");
        // Without a session there is nothing to decrypt with, so the policy is dropped.
        if (connection == null ){
            return;
        }

        byte [] encBundle = Base64.decode(policy, Base64.DEFAULT);
        byte [] bundle = connection.decryptReceivedData(encBundle);
        // A failed or empty decryption ends here and leaves the sub container untouched.
        if (bundle == null || bundle.length == 0){
            return;
        }
        refreshSubContainer();
    }

    /**
     * Reads the type, payload and sender from the attribute map and handles them as the last
     * message; the return value is discarded. The type must be present as an Integer, or the
     * unboxing throws NullPointerException.
     */
    public void onIntentControlMessage(Map<String, Object> attrs) {
    	int value = (Integer) attrs.get("GDWear_Control_Message_Type");
    	String messageBody = (String) attrs.get("GDWear_Control_Message_Payload");
    	String sendingNode = (String) attrs.get("GDWEAR_sending_node");

    	GTLog.log(16, TAG, "intentControlMessageReceived, messageType = " + value);
        onControlMessage(value, messageBody, sendingNode, true);
    }

    /**
     * Handles one control message. It returns false only when the local container is locked, so
     * the caller knows the message was not processed; any other outcome returns true, unknown
     * types included. With a main container only that container's lock is checked.
     */
    public boolean onControlMessage(int value, String messageBody, String sendingNode, boolean aLastMessage) {
    	GTLog.log(16, TAG, "onControlMessageReceived, messageType = " + value);

    	if (mainContainer != null){
            if (mainContainer.isLocked()){
            	//Lock screen is active - do not handle details
               GTLog.log(16, TAG, "onControlMessageReceived, Container locked cannot process ");
               return false; //message not processed
            }
        } else if (subContainer != null){
            boolean locked = subContainer.isLocked();

            GTLog.log(16, TAG, "onControlMessageReceived, SubContainer lock state = "+locked);

            if (locked) {
            	//Lock screen is active - do not handle details
               GTLog.log(16, TAG, "onControlMessageReceived, Container locked cannot process ");
               return false;
            }
        }
    	// 401 asks the receiver to verify the sender's signed container id, 402 reports that
    	// verification passed and releases pendingRequest, and 403 asks for re-authentication. Any
    	// other value is ignored.
    	switch (value) {
    		case 401:  {
                // Verification needs a session whose remote device is the sender; any other case
                // takes the no-connection branch below.
                if ((connection != null) && ( sendingNode.equals(connection.getRemoteDeviceId())) ) {
                        if (sendingNode.equals(connection.getRemoteDeviceId())) {
                            if (connection.verifyRemoteContainerSignature(messageBody)) {
                                GTLog.log(16, TAG, "onControlMessageReceived, connection validated ");
                                // On success the reply goes to the session's package at the remote
                                // node, so the sender then sends its pending request in its own
                                // 402 case.
                                String address = WearAddressUtil.addNodeId( connection.getPackageName(), connection.getRemoteDeviceId());
                                sendControlMessage(402, address);
                                 }
                            else {
                                if (!(connection.verifyRemoteContainerSignature(messageBody))) {
                                    // On a sub container a mismatch triggers a local auth request
                                    // and sets reauthRequired. processConResp then sends 402 once
                                    // authorised.
                                    if (subContainer != null) {
                                        GTLog.log(16, TAG, "onControlMessageReceived, re-auth required as validation mismatch ");

                                        // Request re-authentication
                                        try {
                                            // Asks for local authentication of this app's package
                                            // under the re-auth prefix; a failure is logged and
                                            // reauthRequired is still set.
                                            iccHandler.sendAuthRequest("!!GDWEAR!!" + context.getPackageName(), false, true, false, null, null);
                                        } catch (ServicesException e) {
                                            GTLog.log(12, TAG, " reauth request failed error = " + e.toString());
                                        }
                                        reauthRequired = true;
                                        return true;
                                    } else {
                                // A main container instead sends 403 to its own package at the
                                // sending node, which makes that side send an auth request.
                                GTLog.log(16, TAG, "onControlMessageReceived, connection re-auth required ");
                                		String address = WearAddressUtil.addNodeId( context.getPackageName(), sendingNode);
                                		sendControlMessage(403, address);
                                    }
                                }
                            }
                        }
                    } else {
                        // no connection to the sending node
                        GTLog.log(16, TAG, "onControlMessageReceived, re-auth required ");
                        // This branch splits the same way as a signature mismatch: a sub container
                        // requests authentication itself and waits for processConResp, while a
                        // main container asks the sender with 403.
                        if (subContainer != null) {
                            // Request re-authentication
                            try {
                                iccHandler.sendAuthRequest("!!GDWEAR!!" + context.getPackageName(), false, true, false, null, null);
                            } catch (ServicesException e) {
                                GTLog.log(12, TAG, " reauth request failed error = " + e.toString());
                            }
                            reauthRequired = true;
                            return true;
                        }
                        GTLog.log(16, TAG, "onControlMessageReceived, prompt re-auth ");
                		String address = WearAddressUtil.addNodeId( context.getPackageName(), sendingNode);
                		sendControlMessage(403, address);
                    }
                break;
    		}
    		case 402: {
                // The request is taken and cleared before sending, so a second 402 finds nothing
                // to send. A failed send is only printed, and the request is not put back.
                if (this.pendingRequest != null) {
                    ParsedParams pRequest = this.pendingRequest;
                    this.pendingRequest = null;
                    try {
                        sessionManager.sendRequestTo(connection, pRequest.requestId.toString(), pRequest.commandName, pRequest.sourceAddress.toString(),
                                pRequest.serviceName.toString(), pRequest.operation.toString(),
                                pRequest.bundle, pRequest.recipients);
                    } catch (ServicesException e) {
                        e.printStackTrace();
                    }
                }
    			break;
    		}
    		case 403: {
                // Request re-authentication
                try {
                    // Sends the same auth request as the re-auth paths above; a failure is only
                    // printed.
                    iccHandler.sendAuthRequest("!!GDWEAR!!" + context.getPackageName(), false, true, false, null, null);
                } catch (ServicesException e) {
                    e.printStackTrace();
                }
    			break;
    		}
    	}
        return true;
    }

    /**
     * Sends type 400 with the user id as the destination string.
     */
    public void sendPromptUserStartSubContainerActivationMessage(String aUserId){
    	GTLog.log(16, TAG, "sendPromptUserStartSubContainerActivationMessage");
        sendControlMessage(400, aUserId);
    }

    /**
     * The bundle carries only the type. For type 401 with a session, WearMessageTask adds the
     * signed container id as payload. The task keeps the connection current at this call, so a
     * later replacement does not affect it.
     */
    private void sendControlMessage (int aControlMessage, String aDestination){
        Bundle bundle = new Bundle();
        GTLog.log(16, TAG, "sendControlMessage aControlMessage = " + aControlMessage);
        bundle.putInt("GDWear_Control_Message_Type", aControlMessage);
        WearMessageTask task = new WearMessageTask(aDestination,
            "CONTROL_MESSAGE",
            bundle, signaller, connection);
        TaskQueue.queueTask(messenger, task);
    }

    /**
     * The main container is asked first; nothing happens when neither container is set.
     */
    public void promptUserToAcceptValidationCode(String remoteDeviceID) {
   	 GTLog.log(16, TAG, "promptUserToAcceptValidationCode");
        if (mainContainer != null) {
            mainContainer.promptUserToAcceptValidationCode(remoteDeviceID);
        } else if (subContainer != null) {
            subContainer.promptUserToAcceptValidationCode(remoteDeviceID);
        }
   }

    /**
     * Acts only while an activation runs. The state machine is reset and cleared before the
     * container is told, so a repeated result is ignored. On success the device's sequence number
     * restarts at 0, so the next connect request from processSendRequest carries 1.
     */
    public void onActivationResult(boolean success, String remoteDeviceId, int resultCode, ActivationResult bundle) {
    	GTLog.log(16, TAG, "activationResult");
    	if (subActivation != null) {
            subActivation.reset();
            subActivation = null;
            if (mainContainer != null) {
                mainContainer.onActivationResult(success, remoteDeviceId, resultCode, bundle);
                if (success) {
                    // reset the sequence number for the newly activated device
                    mainContainer.setSequenceNumber(bundle.deviceId, 0);
                }
            } else if (subContainer != null) {
                subContainer.onActivationResult(success, remoteDeviceId, resultCode, bundle);
                if (success) {
                    subContainer.setSequenceNumber(bundle.deviceId, 0);
                }
            }
        }
    }

    /**
     * Creates an initiating state machine, replacing any running one, and starts activation toward
     * the given device.
     */
    private void processStartSubContainerActivation(String remoteDeviceId) {
        GTLog.log(16, TAG, "processStartSubContainerActivation()");
        subActivation = new ActivationStateMachine(messenger, signaller, this, true);
        subActivation.startActivation(remoteDeviceId);
    }

    /**
     * Forwards the user's answer to the running state machine, which must exist or this throws
     * NullPointerException.
     */
    public void onUserValidationCodeResponse(String aRemoteDevice,
                                             com.solmetro.gt.wearsupport.ActivationCallback.ActivationResult  aResponse){
        GTLog.log(16, TAG, "userValidationCodeResponse() response ="+aResponse);
        // subActivation must already exist. It is created by processStartSubContainerActivation
        // or processSubContainerActivation.
        subActivation.onUserValidationResult(aRemoteDevice, aResponse);
    }

    /**
     * The first activation message on a device that did not initiate creates a non-initiating
     * state machine. Later messages reuse it until onActivationResult clears it, and the state
     * machine's result is returned.
     */
    public boolean processSubContainerActivation(String remoteDeviceId, String serviceCode,
                                                  Map<String, Object> bundle) {
        if (subActivation == null) {
    		// Device is not initiating, so received a request to validate
    		GTLog.log(16, TAG, "processSubContainerActivation() - Non initiating Device, Activation message received start GDWearActivationControl");
    		subActivation = new ActivationStateMachine(messenger, signaller, this, false);

    	}
    	return subActivation.processSubContainerActivation(remoteDeviceId, serviceCode, bundle);
	}

    /**
     * Without a session the policy is not sent. The destination is this app's package at the
     * connection's remote node, and WearMessageTask encrypts the body with that session.
     */
    public void sendUpdatePolicy(String policy) {
    	GTLog.log(16, TAG, "sendUpdatePolicy() ");
        if (connection == null) {
            return;
        }

    	Bundle bundle = new Bundle();

        bundle.putString("GDWear_policy_body", policy);
        String address = WearAddressUtil.addNodeId( context.getPackageName(), connection.getRemoteDeviceId());

        WearMessageTask task = new WearMessageTask(address,"POLICY_MESSAGE",
        bundle, signaller, connection);
        TaskQueue.queueTask(messenger, task);
    }

    /**
     * Queues a command to the peer. A connect request, meaning CON_REQ with isConnect set, first
     * replaces the session and reserves the next sequence number; every other request reuses the
     * current connection.
     */
    public void processSendRequest(String requestId, String serviceCode,
    		boolean isReply, boolean isConnect, Map<String, Object> bundle, AuthDelegateListener authDelegationClientListener) {
    	GTLog.log(16, TAG, "processSendRequest("+requestId+")\n");


        if (serviceCode.equals("CON_REQ") && (isConnect)) {
            // A new initiating session named by the request id; the previous connection is
            // dropped.
            connection = new InterDeviceConnection(requestId, true);

            // attach the next sequence number to the connection request
            ensureRemoteDeviceId();
            // A main or sub container must be set; with neither, cont stays null and the next line
            // throws.
            Container cont = null;
            if (mainContainer != null) {
                cont = mainContainer;
            } else if (subContainer != null){
                cont = subContainer;
            }
            // With 5 stored for the peer, 6 is written back to the container, onto the connection
            // and into the caller's bundle. processConResp later accepts only a reply that carries
            // exactly 6.
            int count = cont.getSequenceNumber(connection.getRemoteDeviceId());
            cont.setSequenceNumber(connection.getRemoteDeviceId(), count + 1);
            connection.setAuthSequenceId(count + 1);
            bundle.put("sequenceNumberKey", count+1);
        }

        // The task takes the connection current at this moment and is queued on the messenger.
        CommandRequestTask task = new CommandRequestTask(requestId, serviceCode,
    			isReply,isConnect, bundle, this.signaller, authDelegationClientListener,
                null, null, connection);
        TaskQueue.queueTask(messenger, task);
    }

    /**
     * Answers a peer's connection request with CON_RESP over the side channel. Every rejection
     * sends an auth error with a code and returns true, so the method returns true on every path.
     * The checks run in order: authorise flag, peer key present, sub containers allowed, the
     * listener grants an auth key, the sequence number is signed and newer, and the peer key is
     * accepted and correctly signed.
     */
    public boolean processConReq(AuthServerListener authDelegationServerListener, String requestId,
                                  String serviceCode, String sourceAddress, Map<String, Object> bundle) {
        GTLog.log(16, TAG, "processConReq("+requestId+") IN (((((((((((((((((((((\n");
        GTLog.log(16, TAG, "processConReq() annotations.size()=" + bundle.size());
        GTLog.log(16, TAG, "processConReq() annotations.toString()=" + bundle.toString());

        // sendingNode is the peer node; it qualifies the reply id and becomes the new session's
        // remote device.
        ServerSettings authMessage = ServerSettings.fromMap(bundle);
        String sendingNode = authMessage.sendingNode;
        // The unqualified id names the new session, and replies after the next check use the
        // node-qualified id.
        String originalRequestId = requestId;

        HashMap<String, Object> hashBundle = new HashMap<String, Object>(4);
        
        GTLog.log(16, TAG, "processConReq\n");

        // A missing or false authorise flag goes to the else branch and is answered with 503.
        if (authMessage.authorize != null && authMessage.authorize == true ) {
            if( authMessage.serverPublic == null ){
                IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                        sourceAddress, serviceCode, 400, "missing parameters");
                return true;
            }

            // From here on, errors and the final reply use the id with the sending node added.
            requestId = WearAddressUtil.addNodeId(requestId, sendingNode);
            if (!(isSubContainersAllowed()) ){
                //Auth Not Allowed error message
                IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                        sourceAddress, serviceCode, 507, "IT Admin not allowed Sub Containers");
                return true;
            }

            // Without a listener none of the checks below run and hashBundle stays empty, so the
            // CON_RESP at the end carries no entries.
            if (authDelegationServerListener != null) {
                ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
                // The listener writes the auth key for this source into buffer; a false result is
                // answered with 403.
                if (authDelegationServerListener.retrieveAuthKey(sourceAddress, buffer) != true){
                    // If not allowed
                    IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                            sourceAddress, serviceCode, 403, "forbidden");
                    GTLog.log(12, TAG, "processConReq: " + requestId + " is forbidden.\n");
                            return true;
                }
                byte [] serverPublic = buffer.toByteArray();
                // A fresh responding session named by the unqualified id. Its remote device is set
                // to the sender, so getLinkKey returns that device's key. The sequence check below
                // reads mainContainer directly, so this path needs a main container.
                this.connection = new InterDeviceConnection (originalRequestId, false);
                connection.createDhContainer();
                // This local public key is returned to the peer as clientPublic and is signed with
                // the link key further down.
                byte [] clientPublic = connection.getDhPublicKey();
                this.connection.setRemoteDeviceId(sendingNode);

                // The sequence number must carry a valid link-key signature and must be higher
                // than the stored one. With 5 stored, 6 is accepted and stored, and 5 and 4 are
                // rejected.
                if (connection.verifySequenceNumberSignature(authMessage.sequenceNumberKey, authMessage.sequenceNumberHashKey, getLinkKey())) {

                    // reject sequence numbers not newer than the stored one
                    if (mainContainer.getSequenceNumber(sendingNode) < authMessage.sequenceNumberKey){
                        // Set Remote sequence number
                        mainContainer.setSequenceNumber(sendingNode, authMessage.sequenceNumberKey);
                    }
                    else {
                        GTLog.log(12, TAG, "processConReq(): Error SequenceNumber sequence not valid, out of sequence\n");
                        IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                                sourceAddress, serviceCode, 403, "None Authentic Sequence Number");
                        return true;
                    }
                } else {
                    GTLog.log(12, TAG, "processConReq(): Error SequenceNumber sequence not authentic\n");
                    IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                            sourceAddress, serviceCode, 403, "None Authentic Sequence Number");
                    return true;
                }

                try {
                    // Any failure to accept the peer's public key is reported as 500 with the
                    // exception message.
                    connection.setDhRemotePublicKey(authMessage.serverPublic);
                } catch (Exception e){
                    GTLog.log(12, TAG, "processConReq(): "+e.getMessage()+"\n");
                    IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                            sourceAddress, serviceCode, 500, e.getMessage());
                    return true;
                }

                // The peer's key must carry a valid link-key signature; the key was already set on
                // the session above.
                if (!connection.verifyRemotePublicKeySignature(authMessage.serverPublicHash, authMessage.serverPublic, getLinkKey())){
                    GTLog.log(12, TAG, "processConReq(): Remote PublicKey verification failed\n");
                    IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                            sourceAddress, serviceCode, 500, "remote public key verification failed");
                    return true;
                }

                // The auth key goes Base64 encoded under "authKey" in a JSON object, encrypted
                // with the session key. The client passes the decrypted bytes to
                // IccMessageUtil.extractAuthKey.
                byte[] encAuth = Base64.encode(serverPublic, Base64.DEFAULT);
                String stringAuth = new String(encAuth);
                String payload  = "";
                try {
                    JSONObject object = new JSONObject();
                    object.put("authKey", stringAuth);

                    payload = object.toString();
                } catch (JSONException e) {
                    GTLog.log(12, TAG, "processConReq(): JSON exception: " + e.getMessage()
                            + "\n");
                    IccMessageUtil.sendAuthErrorMessage(signaller, requestId,
                            sourceAddress, serviceCode, 500, "failed to create package");
                    return true;
                }
                byte[] message = payload.getBytes();

                // Encrypted by the session whose remote key was set above; the peer decrypts it in
                // processConResp.
                byte[] encMessage = connection.encryptDataToSend(message);
                // The reply fields match the checks in processConResp: the local public key and
                // its signature, the encrypted auth package, the sub container policy, and the
                // peer's own sequence number echoed back with a fresh signature.
                hashBundle.put("clientPublic", clientPublic);
                hashBundle.put("clientPublicHash", connection.getDhLocalPublicKeySignature(getLinkKey()));
                hashBundle.put("securePackage", encMessage);
                hashBundle.put("GDWEAR_subcontainer_policy", getSubContainerPolicy());
                hashBundle.put("sequenceNumberKey", authMessage.sequenceNumberKey);
                hashBundle.put("sequenceNumberHashKey", connection.getSequenceNumberSignature(getLinkKey(), authMessage.sequenceNumberKey));
            }
        } else {
            // Without delegation only an error 503 is sent.
            IccMessageUtil.sendAuthErrorMessage(signaller, requestId, sourceAddress, serviceCode, 503, "Auth delegation currently unavailable");
            return true;
        }
        // The reply goes to the requesting address as CON_RESP under the qualified request id.
        signaller.sendSideChannelData(requestId, sourceAddress, serviceCode, "sc2", "1", "CON_RESP",  hashBundle);
        GTLog.log(16, TAG, "processConReq() OUT )))))))))))))))))))))))))))))\n");
        return true;
    }

    /**
     * Handles the peer's CON_RESP on the device that sent CON_REQ. An error response reaches the
     * delegate only when marked as an auth error. A response with a public key and a secure
     * package is trusted and checked step by step, and each failure reports false with code -1 and
     * stops. On success the delegate gets the auth key, and waiting work on either side is
     * released through 402 or 401.
     */
    public void processConResp(AuthDelegateListener delegateListener, String requestId, Map<String, Object> bundle) {

        GTLog.log(16, TAG, "processConResp("+requestId+") IN\n");
        ClientHandshake message = ClientHandshake.fromMap(bundle);
        // A code in the response means the peer sent an error, such as the ones processConReq
        // sends.
        if (message.code != null) {
            
	        GTLog.log(12, TAG, "processConResp(): error received:"
	                + message.code+" : "+message.message +"\n");
	        if (message.authError && (delegateListener != null)) {
	            delegateListener.onAuthResult(null, requestId, false, message.code, message.message);
	        }
	        return;
        }
        
        // The trusted and secureSession flags are set from which fields arrived, not read from the
        // message.
        if ((message.clientPublic != null) && (message.securePackage != null)) {
        	GTLog.log(16, TAG, "processConResp("+requestId+") auth request\n");
        	message.trusted = true;
        }
        if ((message.serverCert != null) && (message.port != null)) {
        	GTLog.log(16, TAG, "processConResp("+requestId+") connection request\n");
        	message.secureSession = true;
        }
        
        if (!message.trusted && !message.secureSession) {
        	GTLog.log(12, TAG, "processConResp("+requestId+") ERROR: neither auth or connection!\n");
            return;
        }

            // Only the trusted path does any work; a response that is only a secure session goes
            // to the else branch, which just logs.
            if (message.trusted) {
                // Ids reported to the delegate are qualified with the responding node.
                requestId = WearAddressUtil.addNodeId(requestId, message.sendingNode);
                if ((message.clientPublic == null) || (message.securePackage == null)) {
                    
                    if (delegateListener != null) {
                        GTLog.log(12, TAG, "processConResp() - "+
                                requestId+" failed with code:"+message.code);
                        delegateListener.onAuthResult(null, requestId, false, message.code, null);
                    }
                    return;
                }

                GTLog.log(14, TAG, "processConResp() - authDelegationClientListener =" +
                        delegateListener + "\n");
                // Without a delegate nothing is verified or delivered.
                if ((delegateListener != null) &&
                        (message.securePackage != null) && (message.clientPublic != null)) {

                    GTLog.log(14, TAG, "processConResp() - application key =" +
                            requestId + "\n");

                    // The session from processSendRequest holds the local keys and the reserved
                    // sequence number, so nothing can be checked without it.
                    if (connection == null) {
                        GTLog.log(14, TAG, "processConResp() - no DH container\n");
                        return;
                    }
                    if (!connection.verifyRemotePublicKeySignature(message.clientPublicHash, message.clientPublic, getLinkKey())){
                        GTLog.log(12, TAG, "processConResp(): Remote PublicKey verification failed\n");
                        delegateListener.onAuthResult(null, requestId, false, -1, "Remote PublicKey verification failed");
                        return;
                    }

                    // The reply must come from the device the session was opened with.
                    if (!(connection.getRemoteDeviceId().equals(message.sendingNode))){
                        GTLog.log(12, TAG, "processConResp(): Error Received Message from a different device than one which was sent\n");
                        delegateListener.onAuthResult(null, requestId, false, -1, "Remote Message Received from Wrong device");
                        return;
                    }

                    // The sequence number must first verify against the link key and then equal
                    // the value reserved in processSendRequest. With 6 sent, a reply of 6 passes,
                    // and 5 or 7 fails.
                    if (!connection.verifySequenceNumberSignature(message.sequenceNumberKey, message.sequenceNumberHash, getLinkKey())){
                        GTLog.log(12, TAG, "processConResp(): Error SequenceNumber sequence not authentic\n");
                        delegateListener.onAuthResult(null, requestId, false, -1, "Remote Auth SequenceID not authentic");
                        return;
                    }
                    // Check remote sequence number matches the one sent with the request
                    if (message.sequenceNumberKey != connection.getAuthSequenceId()){
                        GTLog.log(12, TAG, "processConResp(): Error SequenceNumber doesn't match original sequence number\n");
                        delegateListener.onAuthResult(null, requestId, false, -1, "SequenceNumber doesn't match original sequence number");
                        return;
                    }

                    try {
                        // A failure to accept the peer's key ends the attempt with code -1 before
                        // any decryption.
                        connection.setDhRemotePublicKey(message.clientPublic);
                    } catch (Exception e){
                        GTLog.log(12, TAG, "processConResp(): Failed to set remote public key\n");
                        delegateListener.onAuthResult(null, requestId, false, -1, "failed to set remote public key");
                        return;
                    }
                    byte[] bundleApplication = connection.decryptReceivedData(message.securePackage);
                    // A null key from the decrypted package is reported to the delegate as a
                    // failure.
                    byte[] authKey = IccMessageUtil.extractAuthKey(bundleApplication);
                    // Call Delegation listener with auth byte array
                    if (authKey != null) {
                        GTLog.log(16, TAG, "processConResp(): Extracted auth key successfully\n");
                        delegateListener.onAuthResult(authKey, requestId, true, 0, null);

                        refreshSubContainer();
                        // A sub container that asked for re-authentication in onControlMessage now
                        // sends 402, so the peer sends its pending request.
                        if (reauthRequired) {
                            GTLog.log(16, TAG, "processConResp(): Authorised. Remote Device has data for us.\n");
                            reauthRequired = false;
                            String address = WearAddressUtil.addNodeId(connection.getPackageName(), connection.getRemoteDeviceId());
                            sendControlMessage(402, address);
                        }
                        // A request stored by requestAuth is still waiting, so a 401 with the
                        // signed container id restarts the handshake. The peer's 402 then sends
                        // the request from onControlMessage.
                        if (pendingRequest != null) {
                            GTLog.log(16, TAG, "processConResp(): Authorised. We have data to send.\n");
                            String address = WearAddressUtil.addNodeId( connection.getPackageName(), connection.getRemoteDeviceId());
                            sendControlMessage(401, address);
                        }

                    } else {
                        GTLog.log(12, TAG, "processConResp(): Failed to extract auth key\n");
                        delegateListener.onAuthResult(null, requestId, false, -1, "Failed to extract Auth Key");
                    }
                }
            } else {
                GTLog.log(16, TAG, "processConResp(): No auth delegate registered.\n");
            }
        	
        GTLog.log(16, TAG, "processConResp("+requestId+") OUT\n");
    }

    /**
     * Holds one request waiting for a 402; a second requestAuth before then replaces the first. It
     * is cleared when the 402 case sends it.
     */
    private ParsedParams pendingRequest;

    /**
     * Stores the request and sends 401, with commandName as the destination string, then returns
     * the new id at once. The send itself happens later in onControlMessage, when the peer answers
     * 402.
     */
    public synchronized String requestAuth(String commandName, String sourceAddress, String serviceName, String operation, Bundle bundle,
                                           String[] recipients, ActivationParams.AuthCallback payloadHeader) throws ServicesException {
        ParsedParams r = new ParsedParams();
        r.sourceAddress.append(sourceAddress);
        r.serviceName.append(serviceName);
        r.operation.append(operation);
        r.commandName = commandName;
        r.recipients = recipients;
        r.payloadHeader = payloadHeader;
        r.bundle = bundle;
        // The id comes from sessionManager, so initialize must have run.
        r.requestId.append(sessionManager.createRequestId(commandName, sourceAddress));
        pendingRequest = r;

        this.sendControlMessage(401, commandName);

        return r.requestId.toString();
    }

    /**
     * Replies through sessionManager on the current connection.
     */
    public synchronized void sendBundle(String requestId, Bundle bundle, String[] recipients, String serviceName)
            throws ServicesException {
        sessionManager.replyTo(connection, requestId, bundle, recipients, serviceName);

    }
}
