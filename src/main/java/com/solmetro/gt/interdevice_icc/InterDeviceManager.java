/*
 * Coordinates messaging between a main container and a sub-container on linked devices through one
 * shared instance from getInstance. It keeps InterDeviceConnection objects keyed by address and
 * runs the connection handshake: processSendRequest starts a request, processConnectionRequest
 * answers it, and processConnectionResponse checks the answer. In the handshake, sequence numbers,
 * public keys and client library versions are signed and verified with the container's link key.
 * Control messages (prompt activation, ensure unlocked, remote unlocked, reauthorization required)
 * gate the data queued in DeviceDataControl. setup() must run first, because the incoming
 * callbacks block in awaitSetup until it marks setup complete.
 */
package com.solmetro.gt.interdevice_icc;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Base64;

import com.solmetro.gt.api.ActivationCallback;
import com.solmetro.gt.api.AuthDelegateListener;
import com.solmetro.gt.api.ConnectionAuthorizer;
import com.solmetro.gt.api.ConnectionLevel;
import com.solmetro.gt.api.ConnectionResponseCallback;
import com.solmetro.gt.api.ContainerInterface;
import com.solmetro.gt.api.DeviceConfig;
import com.solmetro.gt.api.MainContainer;
import com.solmetro.gt.api.MessageDispatch;
import com.solmetro.gt.api.ReauthException;
import com.solmetro.gt.api.ServiceClientListener;
import com.solmetro.gt.api.ServiceListener;
import com.solmetro.gt.api.SubContainer;
import com.solmetro.gt.connection.ConnectionMessage;
import com.solmetro.gt.connection.ConnectionRequestFields;
import com.solmetro.gt.connection.ConnectionResponseFields;
import com.solmetro.gt.interdevice_icc.data.DeviceDataControl;
import com.solmetro.gt.interdevice_icc.data.message.DataMessageDigest;
import com.solmetro.gt.interdevice_icc.validation.ValidationCodeResponse;
import com.solmetro.gt.keys.KeyMaterial;
import com.solmetro.gt.messaging.core.MessageSender;
import com.solmetro.gt.ndkproxy.icc.IccMessageSender;
import com.solmetro.gt.ndkproxy.icc.NativeIccClient;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InterDeviceManager implements InterDeviceControlCallbackInterface, InterDeviceCallbackListener {
	/**
	 * Primary and secondary device ids returned by getConnectionInfo; both are null until
	 * assigned.
	 */
	public final class ConnectionInfo {
		public String primary = null;
		public String secondary = null;

		public ConnectionInfo() {}
	}

	/**
	 * Records whether the remote node was last reported connected or disconnected, so that a
	 * repeated connect or disconnect callback is recognized as a duplicate; the initial undefined
	 * state counts as neither.
	 */
	private final class NodeConnectionState {
		// 0 = undefined, 1 = connected, 2 = disconnected
		private int cur_state = 0;
		
        public NodeConnectionState(){}
		
		public final boolean isConnected() {
			if(cur_state == 1) return true;
			return false;
		}
		
        public final boolean isDisconnected() {
        	if(cur_state == 2) return true;
			return false;
		}
		
		public final void markDisconnected() {
			cur_state =  2;
		}
		
		public final void markConnected() {
			cur_state =  1;
		}	
	}

	private Context context;
	private NativeIccClient nativeIccClient;
    /**
     * Connections keyed by the string they were added under; processConnectionRequest and
     * processSendRequest add them under the address from
     * InterDeviceUtils.createSpecificNodeGDWearAddress, and a lookup finds one only with that
     * exact string.
     */
    private HashMap<String, InterDeviceConnection> connections;
    private AuthDelegateListener authDelegateListener;
    private MessageSender messageSender;
    private DeviceDataControl deviceDataControl;
    /**
     * Listeners set before setup created deviceDataControl are held in these two fields until
     * setup hands them over.
     */
    private ServiceListener serviceListener;
    private ServiceClientListener clientListener;
    private MainContainer mainContainer;
    private SubContainer subContainer;
    private boolean pendingSetup = false;
    /**
     * An activation start held until setup; setup runs processStartSubContainerActivation with
     * this message and then clears both fields.
     */
    private String pendingActivationMessage = null;
    /**
     * Set when this side requested reauthorization after a failed unlock check; the next
     * successful auth response clears it and sends CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED (402)
     * to the peer.
     */
    private boolean reauthRequired;
    /**
     * Guarded by setupLock: setup sets it and notifies, and awaitSetup holds the callbacks back
     * until it is true.
     */
    private boolean setupComplete = false;
    private Object setupLock = new Object();
    /**
     * Lets onContainerAuthorized send its prompt at most once; on a main container, a
     * CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED without a matching connection also sets it, which
     * stops that later prompt.
     */
    private boolean reauthPrompted = false;
    /**
     * The running activation, if any; processStartSubContainerActivation creates it as the
     * initiating side, processSubContainerActivation as the responding side, and
     * onActivationResult finishes and clears it.
     */
    private ActivationControl activationControl;
    private NodeConnectionState nodeState = null;
    /**
     * Taken from the native client in setup; control, policy and connection-request messages are
     * all dispatched through it.
     */
    private Messenger messenger;
    private static final String TAG = InterDeviceManager.class.getSimpleName();
    
	/**
	 * Stores the native client and sender and takes the messenger. When WearableFramework reports
	 * the app as linked, it registers this object, gets the DeviceDataControl and gives it the
	 * held listeners and the device config. It then starts any held activation and finally marks
	 * setup complete, which releases the callbacks waiting in awaitSetup.
	 */
	public final void setup(NativeIccClient nativeIccClient, MessageSender messageSender) {
		this.nativeIccClient = nativeIccClient;
    	this.messageSender = messageSender;
    	
        this.messenger = nativeIccClient.getMessenger();
        
        boolean wearableLinked = WearableFramework.getInstance(context).isLinked();
    	
        if (!wearableLinked) {
            GTLog.log(14, TAG, "Wearable Framework not linked to app so can't use InterDevice comms");
            return;
		} else {
			WearableFramework.getInstance(context).registerCallbackInterface(this);
    		// The listeners were kept in fields because deviceDataControl did not exist yet; they
    		// are handed over here.
    		deviceDataControl = DeviceDataControl.getInstance(messageSender);
    		if (serviceListener != null) {
    			deviceDataControl.setServiceListener(serviceListener);
    		}
    		if (clientListener != null) {
    			deviceDataControl.setServiceClientListener(clientListener);
    		}
    		DeviceConfig config = this.nativeIccClient.getDeviceConfig();
    		if (config != null) {
    			deviceDataControl.setDeviceConfig(config);
    		}
    	}

		if (wearableLinked) {
			// An activation that arrived before setup is started only now, once the
			// DeviceDataControl exists.
			if (pendingSetup) {
				pendingSetup = false;
				processStartSubContainerActivation(pendingActivationMessage);
				pendingActivationMessage = null;
			}
		}

		// The flag is set under the lock and then notify wakes one waiting thread at once; any
		// other waiter sees the flag when its 3000 ms wait times out.
		synchronized(setupLock) {
			GTLog.log(16, TAG, "setupInterDeviceManager() - setup completed");
			setupComplete = true; // Signal ready for use.
			setupLock.notify();
		}
    }

    /**
     * Runs its body once per instance, guarded by reauthPrompted; it sends
     * CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED (403) only when the native client's connection mode
     * equals 0.
     */
    public final void onContainerAuthorized() {
    	if (reauthPrompted == false) {
    		GTLog.log(16, TAG, "onContainerAuthorized() - prompt reauth of running connected apps");
    		reauthPrompted = true;
    		if (nativeIccClient.getConnectionMode().equals(0)) {
    			// reauthorization required
    			sendControlMessageToNode(403, "!!GDWEAR!!");
    		}
    	}
    }
	
	/**
	 * Private; instances come only from getInstance.
	 */
	private InterDeviceManager(Context context) {
        this.context = context;
        connections = new HashMap<String, InterDeviceConnection>();
		nodeState = new NodeConnectionState();
    }
    
	private static InterDeviceManager instance = null;
	/**
	 * Creates the instance on the first call with that call's context; later calls return the same
	 * instance and their context is not used.
	 */
	public static InterDeviceManager getInstance(Context context) {
		if (instance == null) {
			instance = new InterDeviceManager(context); 
		}
        return instance;
    }

	/**
	 * Returns the instance without creating it, so it is null before the first getInstance.
	 */
	public static InterDeviceManager peekInstance() {
		return instance;
	}

    /**
     * The main container answers the policy, link key, lock, sequence number and activation calls.
     * Most methods that check both containers use it first, but forwardPolicy checks the
     * sub-container first.
     */
    public final void setMainContainer(MainContainer aListener) {
    	mainContainer = aListener;
    }
    
    public final void setAuthDelegateListener(AuthDelegateListener aListener) {
    	authDelegateListener = aListener;
    }
    
    /**
     * Goes straight to DeviceDataControl once setup has created it; before that it is held in
     * clientListener for setup to hand over.
     */
    public final void setServiceClientListener(ServiceClientListener aListener) {
		GTLog.log(16, TAG, "setServiceClientListener() - aListener = " + aListener + " DeviceDataControl = " + deviceDataControl);
    	if (deviceDataControl != null) {
    		deviceDataControl.setServiceClientListener(aListener);
    	} else {
    		clientListener = aListener;
    	}
    }
    
    /**
     * Same hand-over rule as setServiceClientListener, applied to the service listener.
     */
    public final void setServiceListener(ServiceListener aListener) {
		GTLog.log(16, TAG, "setServiceListener() - aListener = " + aListener + " DeviceDataControl = " + deviceDataControl);
        if (deviceDataControl != null) {
    		deviceDataControl.setServiceListener(aListener);
    	} else {
    		serviceListener = aListener;
    	}
    }

    /**
     * With no main container set, sub-containers are allowed; when this is false,
     * processConnectionRequest answers with error 507.
     */
    public final boolean isSubContainerAllowed() {
        if (mainContainer != null) {
            return mainContainer.isSubContainerAllowed();
        } else {
            return true;    // do allow if not defined
        }
    }

    /**
     * Returns the empty string without a main container; the result goes into the secure package
     * that is sent to the sub-container.
     */
    private String getSubContainerPolicy(String remote_deviceID) {
        if (mainContainer != null) {
            return mainContainer.getSubContainerPolicy(remote_deviceID);
        } else {
            return "";
        }
    }

    /**
     * Gives the policy to the sub-container if one is set, else to the main container, so one of
     * the two must be set.
     */
    private void forwardPolicy(String aPolicy, String aNodeID) {
        if (subContainer != null) {
            subContainer.onPolicyReceived(aPolicy, aNodeID);
        } else {
            mainContainer.onPolicyReceived(aPolicy, aNodeID);
        }
    }

    /**
     * Only a sub-container knows its remote device. On a main container this logs and returns
     * null, and processSendRequest then skips a new connection request.
     */
    private String getRemoteDeviceId() {
    	if (subContainer != null) {
    		String remoteDeviceId = subContainer.getRemoteDeviceId();
    		if (remoteDeviceId == null) {
				GTLog.log(12, TAG, "getRemoteDeviceID ERROR remote deviceID not found");
    		}
    		return remoteDeviceId;
    	} else {
			GTLog.log(12, TAG, "getRemoteDeviceID ERROR called on main container");
    		return null;
    	}
    }
    
    /**
     * Returns null when the connection has no remote device id or neither container is set;
     * otherwise it returns the container's link key for that device, which every verify and sign
     * call on the connection uses.
     */
    final String getLinkKey(InterDeviceConnection connection) {
		GTLog.log(16, TAG, "retrieveLinkKey()");
    	String remoteDeviceId = connection.getRemoteDeviceId();
    	if (remoteDeviceId == null) {
    		return null;
    	}
    	if (mainContainer != null) {
			GTLog.log(16, TAG, "retrieveLinkKey MainContainer()");
    		return mainContainer.getLinkKey(remoteDeviceId);
    	} else if (subContainer != null) {
			GTLog.log(16, TAG, "retrieveLinkKey SubContainer()");
    		return subContainer.getLinkKey(remoteDeviceId);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Local client library version from the main container if set, else from the sub-container;
     * null with neither.
     */
    private String getClientLibraryVersion() {
    	if (mainContainer != null) {
			GTLog.log(16, TAG, "retrieveGDClientLibraryVersion MainContainer()");
    		return mainContainer.getClientLibraryVersion();
    	} else if (subContainer != null) {
			GTLog.log(16, TAG, "retrieveGDClientLibraryVersion SubContainer()");
    		return subContainer.getClientLibraryVersion();
    	} else {
    		return null;
    	}
    }

	public final ConnectionInfo getConnectionInfo() {
		if (subContainer != null) {
			StringBuffer primaryDeviceID = new StringBuffer();
			StringBuffer secondaryDeviceID = new StringBuffer();

			ConnectionInfo connectionInfo = new ConnectionInfo();
	        connectionInfo.primary = primaryDeviceID.toString();
	        connectionInfo.secondary = secondaryDeviceID.toString();
	        if ((connectionInfo.primary != null) && (connectionInfo.secondary != null)) {
		        return connectionInfo;
	        } else {
	        	return null;
	        }
        } else {
        	return null;
        }
	}
	
	/**
	 * Waits for setup, then records the connected state; a second connect with no disconnect in
	 * between is only logged.
	 */
	public void onNodeConnected(String aNodeID) {
		awaitSetup();
		GTLog.log(16, TAG, "onNodeConnected");
		if (nodeState.isConnected() == false) {
			nodeState.markConnected();
		} else {
			GTLog.log(16, TAG, "GTWear onNodeConnected duplicate connect, not calling listener");
		}
	}
	
	/**
	 * Same duplicate rule as onNodeConnected, applied to disconnects.
	 */
	public void onNodeDisconnected(String aNodeID) {
		awaitSetup();
		GTLog.log(16, TAG, "onNodeDisconnected");
		if (nodeState.isDisconnected() == false) {
			nodeState.markDisconnected();
			if (authDelegateListener != null) {
				GTLog.log(16, TAG, "GTWear onNodeDisconnected calling listener");
			};
		} else {
			GTLog.log(16, TAG, "GTWear onNodeDisconnected duplicate disconnect, not calling listener");
		}
	}
	
	/**
	 * Blocks the caller under setupLock until setup sets setupComplete. The timed 3000 ms wait
	 * rechecks the flag even if a notify went to another thread, and an interrupt only starts the
	 * wait again.
	 */
	private void awaitSetup() {
		synchronized(setupLock) {
			// Wait for setup() to signal completion.
			while(setupComplete == false) {

				try {
					setupLock.wait(3000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

    /**
     * Looks up the connection under aNodeID exactly as given and passes the chunk to
     * DeviceDataControl; without a connection the data is dropped after a log line.
     */
    public void onDataReceived(String aNodeID, String specificAddress,
                               String aSender, int dseq, String aData, int asynch_seq, int lastChunk) {
    	awaitSetup();
    	InterDeviceConnection connection = getConnection(aNodeID);
    	if (connection == null) {
    		GTLog.log(12, TAG, "onDataReceived ( ) no remote device connection");
    	} else {
    		deviceDataControl.onDataReceived(connection, aNodeID, specificAddress, aSender, dseq, aData, lastChunk);
    	}
    }
	
	/**
	 * Accepts a policy only over an established connection: the payload is Base64-decoded,
	 * decrypted with the connection and, if non-empty, forwarded as a string.
	 */
	public void onPolicyMessageReceived(String aSender, String base64encoded_data) {
		InterDeviceConnection connection = getConnection(aSender);
    	GTLog.log(16, TAG, "onPolicyMessageReceived ( )");
		if ((connection == null) || (connection.isEstablished() == false)) {
	    	GTLog.log(16, TAG, "onPolicyMessageReceived - No current connection");
		} else {
			// Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException
			// out of this callback.
			byte[] inDecoded = Base64.decode(base64encoded_data, Base64.DEFAULT);
			byte[] inDecrypted = connection.decrypt(inDecoded);
			if ((inDecrypted != null) && (inDecrypted.length > 0)) {
				forwardPolicy(new String(inDecrypted), aSender);
			}
		}
	}
	
	/**
	 * Reads the type, payload and sending node from the annotations and handles them as a control
	 * message that came by intent; a missing type makes the Integer unboxing throw
	 * NullPointerException.
	 */
	public final void onIntentControlMessage(Map<String, Object> annotations) {
		awaitSetup();
		int controlMessageType = (Integer) annotations.get("interd_Control_Message_Type");
		String payload = (String)annotations.get("interd_Control_Message_Payload");
    	String deviceID = (String)annotations.get("interd_sending_node");
    	GTLog.log(16, TAG, "intentControlMessageReceived, messageType = " + controlMessageType);
    	onControlMessageReceived(controlMessageType, payload, deviceID, true);
	}
	
	/**
	 * Refuses every control message, returning false, while the set container is locked; otherwise
	 * it handles the message and returns true whatever its type.
	 */
	public boolean onControlMessageReceived(int aControlMessage, String aPayload, String aDeviceID, boolean aFromIntent) {
		awaitSetup();
    	GTLog.log(16, TAG, "onControlMessageReceived, messageType = " + aControlMessage);
    	if (mainContainer != null) {
    		if (mainContainer.isLocked()) {
    			GTLog.log(16, TAG, "onControlMessageReceived, Container locked cannot process ");
    			return false;
    		}
    	} else if (subContainer != null) {
    		boolean isLocked = subContainer.isLocked();
    		GTLog.log(16, TAG, "onControlMessageReceived, SubContainer lock state = " + isLocked);
    		if (isLocked) {
    			GTLog.log(16, TAG, "onControlMessageReceived, Container locked cannot process ");
    			return false;
    		}
    	}
    	// Built from this package's name and the sending device, so only a connection stored under
    	// that exact pair is found.
    	String specificNodeDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(context.getPackageName(), aDeviceID);
    	InterDeviceConnection connection = getConnection(specificNodeDeviceID);
    	switch (aControlMessage) {
    	// If a connection for the sending device exists and the payload validates, it replies 402.
    	// If the payload does not validate, a sub-container still replies 402 when the message
    	// came by intent; otherwise it requests reauthorization and sets reauthRequired. A main
    	// container in that case replies 403. With no matching connection the same sub-container
    	// and main-container split applies, without the intent case.
    	case 401: // ensure container unlocked
    		if ((connection != null) && aDeviceID.equals(connection.getRemoteDeviceId())) {
    			if (aDeviceID.equals(connection.getRemoteDeviceId()) && connection.validate(aPayload)) {
    				GTLog.log(16, TAG, "onControlMessageReceived, connection validated ");
    				// The reply goes to the connection's own node id with its remote device, not
    				// to the address used for the lookup.
    				specificNodeDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(connection.getNodeId(), connection.getRemoteDeviceId());
    				sendControlMessageToNode(402, specificNodeDeviceID);
    			} else if (!connection.validate(aPayload)) {
    				if ((subContainer != null) && aFromIntent) {
    					// sub-container not locked so just allow
        				GTLog.log(16, TAG, "onControlMessageReceived, connection unlocked ");
    					specificNodeDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(connection.getNodeId(), connection.getRemoteDeviceId());
    					sendControlMessageToNode(402, specificNodeDeviceID);
		   			} else {
    					if (subContainer != null) {
    	    				GTLog.log(16, TAG, "onControlMessageReceived, re-auth required as validation mismatch ");
    						try {
    							nativeIccClient.requestReauthorization("!!GDWEAR!!" + context.getPackageName(),false,true,false,null,null);
    						} catch (ReauthException reauthException) {
    							GTLog.log(12, TAG, " reauth request failed error = " + reauthException.toString());
    						}
    						// Remembered so that the auth response following the reauthorization
    						// sends 402 back to the peer.
    						reauthRequired = true;
    					} else {
    						// Inform sender that re-auth is needed
        					GTLog.log(16, TAG, "onControlMessageReceived, connection re-auth required ");
							specificNodeDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(context.getPackageName(), aDeviceID);
        					sendControlMessageToNode(403, specificNodeDeviceID);
    					}
		   			}
    			}
    		} else {
    			GTLog.log(16, TAG, "onControlMessageReceived, re-auth required ");
    			if (subContainer != null) {
    				try {
	    				nativeIccClient.requestReauthorization("!!GDWEAR!!" + context.getPackageName(),false,true,false,null,null);
    				} catch (ReauthException reauthException) {
    					GTLog.log(12, TAG, " reauth request failed error = " + reauthException.toString());
    				}
					reauthRequired = true;
    			} else {
    				GTLog.log(16, TAG, "onControlMessageReceived, prompt re-auth ");
    				// Setting this stops onContainerAuthorized from sending a second 403 later.
    				reauthPrompted = true;
    				sendControlMessageToNode(403, specificNodeDeviceID);
    			}
    		}
    		break;
    		
    	// The peer reports that it is unlocked, so any data queued in DeviceDataControl goes out
    	// over the connection found above.
    	case 402: // remote container unlocked
    		if (deviceDataControl.hasPendingData()) {
    			deviceDataControl.sendPendingData(connection);
    		}
    		break;
    		
    	// The peer asks for reauthorization; the request carries the fixed prefix followed by this
    	// package's name, and a failure is only printed.
    	case 403: // reauthorization required
    		try {
				nativeIccClient.requestReauthorization("!!GDWEAR!!" + context.getPackageName(),false,true,false,null,null);
			} catch (ReauthException reauthException) {
				reauthException.printStackTrace();
			}
    		break;
	   	}
    	return true;
    }
    
	/**
	 * Sends CONTROL_MESSAGE_PROMPT_ACTIVATION_START (400) to the node given as aSticker, with the
	 * prompt text in the bundle.
	 */
	public final void sendPromptStartSubContainerActivation(String aSticker,
			String aPromptString) {
    	GTLog.log(16, TAG, "sendPromptUserStartSubContainerActivationMessage");
    	
    	Bundle promptControlMessage = new Bundle();
    	promptControlMessage.putString("interd_Control_Message_PromptString", aPromptString);
    	
    	// prompt activation start
    	sendControlMessage(400, aSticker, promptControlMessage);
	}

	/**
	 * Used only for the log line in sendControlMessage; any code other than 400 to 403 is logged
	 * as unknown.
	 */
	private static String controlMessageName(int aControlMessage) {
		String controlMessageName = "Unknown Control Message";
		switch (aControlMessage) {
		case 403:				
			controlMessageName = "CONTROL_MESSAGE_REAUTHORIZATION_REQUIRED"; break;
		case 400:				
			controlMessageName = "CONTROL_MESSAGE_PROMPT_ACTIVATION_START"; break;
		case 401:				
			controlMessageName = "CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED"; break;
		case 402:
			controlMessageName = "CONTROL_MESSAGE_REMOTE_CONTAINER_UNLOCKED"; break;
		}
		return controlMessageName;
	}
	
	/**
	 * Writes the type into the bundle, sets interd_ensure_received only for 401, and dispatches
	 * through the messenger with the connection stored under aNodeID, which may be null.
	 * onMessageSendResult and onMessageAcknowledgementError handle the !interd_control name.
	 */
	private void sendControlMessage(int aControlMessage, String aNodeID, Bundle aMessageBundle) {
		GTLog.log(16, TAG, "sendControlMessage aControlMessage = " + InterDeviceManager.controlMessageName(aControlMessage));
		aMessageBundle.putInt("interd_Control_Message_Type", aControlMessage);
		if (aControlMessage == 401) {
			aMessageBundle.putBoolean("interd_ensure_received", true);
		}
		InterDeviceConnection connection = getConnection(aNodeID);
        InterDeviceMessage sendCallback = new InterDeviceMessage(aNodeID, "!interd_control", aMessageBundle, messageSender, connection, this);
        MessageDispatcher.dispatch(messenger, sendCallback);
	}
	
	private void sendControlMessageToNode(int aControlMessage, String aNodeID) {
    	Bundle messageBundle = new Bundle();
    	sendControlMessage(aControlMessage, aNodeID, messageBundle);
	}

	/**
	 * Shows the validation code through the main container if one is set, else through the
	 * sub-container; with neither it does nothing.
	 */
	public final void promptUserToAcceptValidationCode(String aValidationCode) {
    	GTLog.log(16, TAG, "promptUserToAcceptValidationCode");
		if (mainContainer != null) {
			mainContainer.promptUserToAcceptValidationCode(aValidationCode);
		} else if (subContainer != null) {
			subContainer.promptUserToAcceptValidationCode(aValidationCode);
		}
    }

    /**
     * Ignored unless an activation is running. It finishes and clears the activation before
     * telling the container. On acceptance it resets the container's sequence number for that
     * remote device to 0, so the next connection request from processSendRequest uses 1.
     */
    public final void onActivationResult(boolean accepted, String aReason, int errorCodeIfRejected, ActivationCallback aClientListener) {
    	GTLog.log(16, TAG, "activationResult");
    	if (activationControl != null) {
			activationControl.finish();
            activationControl  = null;
			if (mainContainer != null) {
				mainContainer.onActivationResult(accepted, aReason, errorCodeIfRejected, aClientListener);
				if (accepted) {
					mainContainer.setSequenceNumber(aClientListener.remoteDeviceId, 0);
				}
			} else if (subContainer != null) {
				subContainer.onActivationResult(accepted, aReason, errorCodeIfRejected, aClientListener);
				if (accepted) {
					subContainer.setSequenceNumber(aClientListener.remoteDeviceId, 0);
				}
			}
        }
    }
    
    /**
     * Starts an activation as the initiating side (true), replacing any that is running.
     */
    private void processStartSubContainerActivation(String aActivationMessage) {
    	GTLog.log(16, TAG, "processStartSubContainerActivation()");
    	activationControl = new ActivationControl(messenger, messageSender, this, true);
        activationControl.start(aActivationMessage);
    }

    // Validation code reply from the user
	public final void onUserValidationCodeResponse(String aNodeID, ValidationCodeResponse aResponseFromUser) {
		GTLog.log(16, TAG, "userValidationCodeResponse() response =" + aResponseFromUser);
    	// Requires a running activation, created by either of the two activation methods.
    	activationControl.onUserValidationCodeResponse(aNodeID, aResponseFromUser);
	}

    // start an activation control if none is running, then pass the message to it
    public final boolean processSubContainerActivation(String aNodeID, String aContent, Map<String, Object> aNonce) {
    	// The new control is reused for later messages until onActivationResult clears it; false
    	// marks this device as the responding side.
    	if (activationControl == null) {
	    	GTLog.log(16, TAG, "processSubContainerActivation() - Non initiating Device, Activation message received start GDWearActivationControl");
	    	activationControl = new ActivationControl(messenger, messageSender, this, false);
        }
        return activationControl.processMessage(aNodeID, aContent, aNonce);
    }

    // send a policy update to a subcontainer
    public final void sendUpdatePolicy(String aPolicy, String aRemoteDeviceID) {
    	// Sends the policy under interd_policy_body to the connection stored under
    	// aRemoteDeviceID; onMessageSendResult only logs a failed send.
    	InterDeviceConnection connection;
    	GTLog.log(16, TAG, "sendUpdatePolicy() specific address ");
    	connection = getConnection(aRemoteDeviceID);
    	if (connection == null) {
    		GTLog.log(16, TAG, "sendUpdatePolicy ( ) no remote device connection for specific message");
    	} else {
	    	Bundle policy = new Bundle();
	    	policy.putString("interd_policy_body", aPolicy);
	        InterDeviceMessage sendCallback = new InterDeviceMessage(aRemoteDeviceID, "!interd_policy", policy, messageSender, connection, this);
	        MessageDispatcher.dispatch(messenger, sendCallback);
    	}
    }

	/**
	 * Answers a connection request on the main container side. It checks auth delegation
	 * availability, the remote public key and the sub-container permission. With an authorizer, it
	 * then creates a responding connection with a fresh key pair and verifies the signed sequence
	 * number and its freshness, checks the client library version, authorizes the sender and
	 * verifies the remote public key. Finally it sends an encrypted package holding the auth key
	 * and policy. Each failure sends an error or tells the container and returns; the method
	 * returns true on every path.
	 */
	public final boolean processConnectionRequest(ConnectionAuthorizer aAuthorizer, String aGDAppDeviceID, String aSender, String aID, Map<String, Object> aNonce) {
		GTLog.log(16, TAG, "processConReq(" + aGDAppDeviceID + ") IN (((((((((((((((((((((\n");
		GTLog.log(16, TAG, "processConReq() " + "annotations.size()=" + aNonce.size());
		GTLog.log(16, TAG, "processConReq() " + "annotations.toString()=" + aNonce.toString());
		ConnectionRequestFields conRequestFields = ConnectionRequestFields.fromMap(aNonce);
		// The plain node id is kept for the new connection because aGDAppDeviceID is replaced
		// below by the specific address, which is used for storage and replies.
		String aOnBehalfOfNodeID = aGDAppDeviceID;
		Map<String, Object> messageBody = new HashMap<String, Object>(4);
			//first process the incoming message
			GTLog.log(16, TAG, "processConReq\n");
			// check that the auth delegation service is running
			// if it is running, go on
			// if not running, then send an unavailable error back
			if ((conRequestFields.authDelegationAvailable == null) || (conRequestFields.authDelegationAvailable == false)) {
				//unavailable
				IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 503, "Auth delegation currently unavailable", false);
				return true;
			} else if (conRequestFields.remotePublicKey == null) {
				// error
				IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 400, "missing parameters", false);
				return true;
			} else {
				// ok
				aGDAppDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(aGDAppDeviceID, conRequestFields.remoteDeviceId);
				// check we are allowed a sub container
				if (!isSubContainerAllowed()) {
					// From here on, errors go to the specific address rather than to the plain
					// node id.
					IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 507, "IT Admin not allowed Sub Containers", false);
					return true;
				}
	
				// generate a local key pair for the new connection
				if (aAuthorizer != null) {
					
					// false marks the connection as the responding side. It is stored before the
					// checks below, so a request that fails them still leaves its connection in
					// the map under the specific address.
					InterDeviceConnection newConnection = new InterDeviceConnection(aOnBehalfOfNodeID, false);
					newConnection.setRemoteDeviceId(conRequestFields.remoteDeviceId);
					newConnection.generateKeyPair();
					byte[] myPublicKey = newConnection.getPublicKey();
					addConnection(aGDAppDeviceID, newConnection);
					
					// Check SequenceNumber
					if (newConnection.verify(conRequestFields.sequenceNumber, conRequestFields.sequenceNumberSignature, getLinkKey(newConnection)) == false) {
						//Not an Authentic SequenceNumber Signature
						GTLog.log(12, TAG, "processConReq(): Error SequenceNumber sequence not authentic\n");
						IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 403, "None Authentic Sequence Number", false);
						return true;
					} else if (mainContainer.getSequenceNumber(conRequestFields.remoteDeviceId) >= conRequestFields.sequenceNumber) {
						//Not an Authentic SequenceNumber - sequence number out of sync
						GTLog.log(12, TAG, "processConReq(): Error SequenceNumber signature not valid, out of sequence\n");
						// Reached when the signature is valid but the number is not above the
						// stored one: with 3 stored, 3 or lower is rejected, while 4 is accepted
						// and stored by the else branch.
						IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 403, "None Authentic Sequence Number", false);
						return true;
					} else {
						// SequenceNumber Authentic 
						mainContainer.setSequenceNumber(conRequestFields.remoteDeviceId, conRequestFields.sequenceNumber);
					}
				
					// a request without a signed client library version comes from an incompatible GD SDK version
					if (conRequestFields.clientLibraryVersion == null || conRequestFields.clientLibraryVersionSignature == null) {
						GTLog.log(12, TAG, "processConReq(): Error GDClientLibraryVersion missing from request, not compatible GD SDK version\n");
						// No error reply is sent in this case; the main container is told of the
						// incompatible library instead.
						if (mainContainer != null) {
							mainContainer.onIncompatibleClientLibrary();
						}
						return true;
					}

					// if the signature is invalid, respond appropriately with error code : 114 "None Authentic Client Library Version"
					if (newConnection.verify(conRequestFields.clientLibraryVersion, conRequestFields.clientLibraryVersionSignature, getLinkKey(newConnection)) == false) {
						GTLog.log(12, TAG, "processConReq(): Error GDClientLibraryVersion not authentic\n");
						IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 114, "None Authentic Client Library Version", false);
						return true;
					} else {
						// The local version is stored on the connection first, so it is both
						// compared here and signed into the package below.
						newConnection.setClientLibraryVersion(getClientLibraryVersion());
						// the signature was valid so compare the versions of the client libraries
						// if there is mismatch respond with error code: 114 "None Compatible Client Library Version"
						if (newConnection.getClientLibraryVersion().equals(conRequestFields.clientLibraryVersion) == false) {
							GTLog.log(12, TAG, "processConReq(): Error received GDClientLibraryVersion does not match local GDLibraryVersion\n");
							IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 114, "None Compatible Client Library Version", false);
							return true;
						}
					}
		
					// The authorizer fills keyMaterial, whose bytes become the auth key in the
					// package, and may set connectionLevel.
					KeyMaterial keyMaterial = new KeyMaterial();
					ConnectionLevel connectionLevel = new ConnectionLevel(0);
					boolean fauthorized = aAuthorizer.authorize(aSender, keyMaterial, connectionLevel);
					if (!fauthorized) {
						// not authorised. respond with an error code
						IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 403, "forbidden", false);
						GTLog.log(12, TAG, "processConReq: " + aGDAppDeviceID + " is forbidden.\n");
						return true;
					}
					// enterpriseUserMatch is true only when the request carries a level equal to
					// the one the authorizer set; a missing level gives false.
					boolean fenterpriseUserMatch = false;
					Integer authenticatedConnection = 0;
					if (conRequestFields.connectionLevel != null) {
						authenticatedConnection = connectionLevel.getValue();
						fenterpriseUserMatch = integersEqual(authenticatedConnection, conRequestFields.connectionLevel);
					}
						
					// connection is authorized. set information and return an accept message
					byte[] privateKeyMaterial = keyMaterial.getData();
					
		    		// The remote key is set on the connection before its signature is checked;
		    		// either failure is answered with 500.
		    		if (newConnection.setRemotePublicKey(conRequestFields.remotePublicKey) == false) {
		    			GTLog.log(12, TAG, "processConReq(): Failure to set RemotePublicKey\n");
						IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 500, "Failed to set remotePublicKey", false);
						return true;
		    		}
		    		if (newConnection.verify(conRequestFields.remotePublicKeySignature, conRequestFields.remotePublicKey, getLinkKey(newConnection)) == false) {
		    			GTLog.log(12, TAG, "processConReq(): Remote PublicKey verification failed\n");
						IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 500, "remote public key verification failed", false);
						return true;
		    		}

		    		// Encrypt a package containing the AuthKey, the subcontainer policy and the client library version
		    		String strPackage = null;
		    		// The auth key bytes travel Base64-encoded inside the JSON package, next to
		    		// the client library version and its link-key signature.
		    		byte[] base64AuthKey = Base64.encode(privateKeyMaterial, Base64.DEFAULT);
		    		String authKey = new String(base64AuthKey); 
					try {
						JSONObject dhPackage = new JSONObject();
						dhPackage.put("authKey", authKey);
						// The policy for the requesting device comes from the main container, or
						// is empty without one.
						dhPackage.put("interd_subcontainer_policy", getSubContainerPolicy(newConnection.getRemoteDeviceId()));
						String clientLibraryVersion = newConnection.getClientLibraryVersion();
						dhPackage.put("clientLibraryKey", clientLibraryVersion);
						dhPackage.put("clientLibraryHashKey", newConnection.sign(getLinkKey(newConnection), clientLibraryVersion));
						strPackage = dhPackage.toString();
					} catch (JSONException e) {
		    			GTLog.log(12, TAG, "processConReq(): JSON exception: " + e.getMessage() + "\n");
						IccMessageSender.sendError(messageSender, aGDAppDeviceID, aSender, aID, 500, "failed to create package", false);
						return true;
					}
		    		// Only the package is encrypted; the local public key and its link-key
		    		// signature are sent beside it in the body.
		    		byte[] encryptedPackage = newConnection.encrypt(strPackage.getBytes());
	        		messageBody.put("clientPublic", myPublicKey);
	        		messageBody.put("clientPublicHash", newConnection.signPublicKey(getLinkKey(newConnection)));
	        		messageBody.put("securePackage", encryptedPackage);
	        		messageBody.put("enterpriseUserMatch", fenterpriseUserMatch);
					
					// return the received sequenceNumber
					messageBody.put("sequenceNumberKey", conRequestFields.sequenceNumber);
					// add signature for the above SequenceNumber
					messageBody.put("sequenceNumberHashKey", newConnection.sign(getLinkKey(newConnection), conRequestFields.sequenceNumber));
				}
		}
		
		// Both accepted requests and requests without an authorizer reach this point; in the
		// second case messageBody is still empty.
		ConnectionMessage response = new ConnectionMessage(true, aSender, aID, null, null, aGDAppDeviceID);
		messageSender.send(aGDAppDeviceID, response, "sc2", "2", "!interd_con_resp", messageBody);
		GTLog.log(16, TAG, "processConReq() OUT )))))))))))))))))))))))))))))\n");
		return true;
	}
    
	/**
	 * Handles the response on the requesting side; an error response reaches the callback only
	 * when reportError is set. A response with a remote public key and a secure package is an auth
	 * response, and this method checks it in order. It verifies the key's link-key signature, the
	 * sending device, and the signed sequence number against the one sent. It then decrypts the
	 * package and compares client library versions before passing the auth key to the callback. A
	 * response with only connection fields is just logged.
	 */
	public final void processConnectionResponse(ConnectionResponseCallback aResponseCallback, String aGDAppDeviceID, Map<String, Object> aNonce) {
		GTLog.log(16, TAG, "processConResp(" + aGDAppDeviceID + ") IN\n");
		ConnectionResponseFields conResponseFields = ConnectionResponseFields.fromMap(aNonce);
		if (conResponseFields.errorCode != null) {
			GTLog.log(12, TAG, "processConResp(): error received:" + conResponseFields.errorCode + " : " + conResponseFields.errorMessage + "\n");
			if ((conResponseFields.reportError == true) && (aResponseCallback != null)) {
				aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, conResponseFields.errorCode, conResponseFields.errorMessage);
			}
			return;
		} else {
			// heuristicly determine type of responseFields message, either auth or connection
			if ((conResponseFields.remotePublicKey != null) && (conResponseFields.securePackage != null)) {
				GTLog.log(16, TAG, "processConResp(" + aGDAppDeviceID + ") auth request\n");
				conResponseFields.isAuthResponse = true;
			}
			if ((conResponseFields.connectionPublicKey != null) && (conResponseFields.connectionPackage != null)) {
				GTLog.log(16, TAG, "processConResp(" + aGDAppDeviceID + ") connection request\n");
				conResponseFields.isConnectionResponse = true;
			}
			if ((conResponseFields.isAuthResponse || conResponseFields.isConnectionResponse) == false) {
				GTLog.log(12, TAG, "processConResp(" + aGDAppDeviceID + ") ERROR: neither auth or connection!\n");
				return;
			} else if (conResponseFields.isAuthResponse == true) {
				// auth delegation response 
	    		aGDAppDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(aGDAppDeviceID, conResponseFields.remoteDeviceId);
				if ((conResponseFields.remotePublicKey == null) || (conResponseFields.securePackage == null)) {
					if (aResponseCallback != null) {
						GTLog.log(12, TAG, "processConResp() - " + aGDAppDeviceID + " failed with code:" + conResponseFields.errorCode);
						aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, conResponseFields.errorCode, null);
					}
					return;
				} else {
					GTLog.log(14, TAG, "processConResp() - authDelegationClientListener =" + aResponseCallback + "\n");
			        // Looked up under the specific address built from the response's remote device
			        // id, which matches the key processSendRequest used when the node and device
			        // ids agree.
			        InterDeviceConnection connection = getConnection(aGDAppDeviceID);
					// we have an auth delegation response. on receiving this message, a listener should already have been registered
					if ((aResponseCallback != null) && (conResponseFields.securePackage != null) && (conResponseFields.remotePublicKey != null)) {
						//extract authkey
						byte[] aPackage = null;
						byte[] authkey = null;
						GTLog.log(14, TAG, "processConResp() - application key =" + aGDAppDeviceID + "\n");
				    	// check that there is a connection
				    	if (connection == null) {
				    		GTLog.log(14, TAG, "processConResp() - no DH container\n");
				    		return;
				    	} else {
							if (connection.verify(conResponseFields.remotePublicKeySignature, conResponseFields.remotePublicKey, getLinkKey(connection)) == false) {
				    			GTLog.log(12, TAG, "processConResp(): Remote PublicKey verification failed\n");
								aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, -1, "Remote PublicKey verification failed");
								return;
				    		}
							// Rejects a response whose remote device id differs from the one
							// recorded on the connection when the request was made.
							if (connection.getRemoteDeviceId().equals(conResponseFields.remoteDeviceId) == false) {
								GTLog.log(12, TAG, "processConResp(): Error Received Message from a different device than one which was sent\n");
								aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, -1, "Remote Message Received from Wrong device");
								return;
							}
							// Check SequenceNumber
							if (connection.verify(conResponseFields.sequenceNumber, conResponseFields.sequenceNumberSignature, getLinkKey(connection)) == false) {
								//Not an Authentic SequenceNumber Signature
								GTLog.log(12, TAG, "processConResp(): Error SequenceNumber sequence not authentic\n");
								aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, -1, "Remote Auth SequenceID not authentic");
								return;
							} else if (conResponseFields.sequenceNumber != connection.getSequenceNumber()) {
								//Not the same sequenceNumber we originally sent in the connection request
								GTLog.log(12, TAG, "processConResp(): Error SequenceNumber doesn't match original sequence number\n");
								// Reached when the signature is valid but the number differs from
								// the one this connection sent in its request.
								aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, -1, "SequenceNumber doesn't match original sequence number");
								return;
							}
							
							if (connection.setRemotePublicKey(conResponseFields.remotePublicKey) == false) {
				    			GTLog.log(12, TAG, "processConResp(): Failed to set remote public key\n");
								aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, -1, "failed to set remote public key");
				    			return;
				    		}
				    		
				    		// Extract the remote device's GD Client Library Version to ensure it's the same as that present on the local device.
				    		aPackage = connection.decrypt(conResponseFields.securePackage);
							// The remote version must equal the local one that processSendRequest
							// stored on the connection; a missing key in the package gives null
							// and error 114.
							String remoteClientLibrary = extractFromSecurePackage(aPackage, "clientLibraryKey");
							if ((remoteClientLibrary == null) || (remoteClientLibrary.equals(connection.getClientLibraryVersion()) == false)) {
								GTLog.log(12, TAG, "GDClientLibraryVersion does not match\n");
								aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, 114, "version of GD Client Library does not match");
								return;
							}
							
							// extract the auth key from the decrypted package
							authkey = IccMessageSender.extractAuthKey(aPackage);
							if (authkey == null) {
								GTLog.log(12, TAG, "processConResp(): Failed to extract auth key\n");
								aResponseCallback.onConnectionResult(null, aGDAppDeviceID, false, -1, "Failed to extract Auth Key");
							} else {
								GTLog.log(16, TAG, "processConResp(): Extracted auth key successfully\n");
								// After the callback gets the key, the policy from the same
								// package is forwarded. Pending work then restarts: 402 goes to
								// the peer if this side had requested reauthorization, and 401 if
								// DeviceDataControl has queued data.
								aResponseCallback.onConnectionResult(authkey, aGDAppDeviceID, true, 0, null);
								String subContainerPolicy = extractFromSecurePackage(aPackage, "interd_subcontainer_policy");
								forwardPolicy(subContainerPolicy, aGDAppDeviceID);
								if (reauthRequired == true) {
									GTLog.log(16, TAG, "processConResp(): Authorised. Remote Device has data for us.\n");
									reauthRequired = false;
					    			String specificNodeDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(connection.getNodeId(), connection.getRemoteDeviceId());
									sendControlMessageToNode(402, specificNodeDeviceID);
								}
								if (deviceDataControl.hasPendingData()) {
									GTLog.log(16, TAG, "processConResp(): Authorised. We have data to send.\n");
					    			String specificNodeDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(connection.getNodeId(), connection.getRemoteDeviceId());
									sendControlMessageToNode(401, specificNodeDeviceID);
								} 
							}
				    	}
					} 
				} 
			} else {
				GTLog.log(16, TAG, "processConResp(): No auth delegate registered.\n");
			}
		}
		GTLog.log(16, TAG, "processConResp(" + aGDAppDeviceID + ") OUT\n");
	}
	
	/**
	 * Returns null when the bytes are not a JSON object or the key is missing, after logging the
	 * exception.
	 */
	private static String extractFromSecurePackage(byte[] aPackage, String aKeyToRetrieve) {
		String packageJson = new String(aPackage);
		String extractedData = null;
		try {
			JSONObject retrieveData = new JSONObject(packageJson);
			extractedData = retrieveData.getString(aKeyToRetrieve);
		} catch (JSONException e) {
			GTLog.log(12, TAG, "extractFromSecurePackage(): exception extracting key: " + e.getMessage() + "\n");
		}
		return extractedData;
	}
    
	/**
	 * For a new CON_REQ it creates an initiating connection under the specific address of nodeID
	 * and the sub-container's remote device. It advances the container's sequence number by one
	 * and sends it in the nonce; for example, 0 stored becomes 1, which the response must echo.
	 * Other requests reuse the connection stored under nodeID as given, and are dropped when there
	 * is none.
	 */
	public final void processSendRequest(String nodeID, String messageType, boolean fallback, boolean newConnection, Map<String, Object> nonce, ConnectionResponseCallback gdClientCallback) {
		GTLog.log(16, TAG, "processSendRequest(" + nodeID + ")\n");
		if (messageType.equals("CON_REQ") && newConnection) {
			String remoteDeviceID = getRemoteDeviceId();
			if (remoteDeviceID == null) {
				GTLog.log(16, TAG, "processSendRequest ERROR no RemoteDeviceID\n");
			} else {
				// sending a new connection request.
		    	InterDeviceConnection connection = new InterDeviceConnection(nodeID, true);
				connection.setRemoteDeviceId(remoteDeviceID);
				String specificNodeDeviceID = InterDeviceUtils.createSpecificNodeGDWearAddress(nodeID, remoteDeviceID);
				addConnection(specificNodeDeviceID, connection);
				ContainerInterface container = null;
				if (mainContainer != null) {
					container = mainContainer;
				} else if (subContainer != null) {
					container = subContainer;
				}
				// record the current sequence number incremented by one and use it for this connection
				int sequenceNumber = container.getSequenceNumber(connection.getRemoteDeviceId());
				// The incremented value is stored before sending, so the next request for the same
				// device uses the number after it.
				container.setSequenceNumber(connection.getRemoteDeviceId(), sequenceNumber + 1);
				sequenceNumber++;
				connection.setSequenceNumber(sequenceNumber);
				// put the clientLibraryVersion in the connection so the response can be authenticated
				connection.setClientLibraryVersion(container.getClientLibraryVersion());
				// send the sequence number in the nonce
				nonce.put("sequenceNumberKey", sequenceNumber);
				ConnectionRequestMessage crmessage = new ConnectionRequestMessage(nodeID, "!interd_con_req", fallback, newConnection, nonce, messageSender, gdClientCallback, null, null, connection);
			    MessageDispatcher.dispatch(messenger, crmessage);
			}
		} else {
	    	InterDeviceConnection connection = getConnection(nodeID);
	    	if (connection != null) {
	        	ConnectionRequestMessage crmessage = new ConnectionRequestMessage(nodeID, "!interd_con_req", fallback, newConnection, nonce, messageSender, gdClientCallback, null, null, connection);
	        	MessageDispatcher.dispatch(messenger, crmessage);
	    	} else {
	    		GTLog.log(12, TAG, "processSendRequest() - No connection");
	    	}
		}
	}
	
	/**
	 * Queues the data in DeviceDataControl under a message id from getFqnHash of node and app,
	 * then sends CONTROL_MESSAGE_ENSURE_CONTAINER_UNLOCKED and returns that id. The queued data
	 * goes out when the peer answers with 402. It is synchronized on this object, as
	 * replyToInterDevice is.
	 */
	public final synchronized String sendMessage(String aNodeID, String anAppId, String aPayloadType,
			String aRequestID, Bundle aData, String[] aListOfAttachments, MessageDispatch.Callback aMessageCallback) throws ReauthException {
		DataMessageDigest msgDigest = new DataMessageDigest();
		msgDigest.appId.set(anAppId);
		msgDigest.payloadType.set(aPayloadType);
		msgDigest.requestId.set(aRequestID);
		msgDigest.nodeId = aNodeID;
		msgDigest.attachments = aListOfAttachments;
		msgDigest.data = aData;
		msgDigest.callback = aMessageCallback;
		msgDigest.messageId.set(deviceDataControl.getFqnHash(aNodeID, anAppId));
		deviceDataControl.queueMessage(msgDigest);
		// ensure container unlocked
		sendControlMessageToNode(401, aNodeID);
		return msgDigest.messageId.toString();
	}	
	
	/**
	 * Replies directly over the connection stored under aNodeID, without the unlock exchange;
	 * without a connection the reply is dropped after a log line.
	 */
	public final synchronized void replyToInterDevice(String aNodeID, Bundle aData, MessageDispatch.Callback aMessageCallback, String[] aListOfAttachments, String aRequestID) throws ReauthException {
 		InterDeviceConnection connection = getConnection(aNodeID);
    	if (connection != null) {
    		deviceDataControl.replyTo(connection, aNodeID, aData, aMessageCallback, aListOfAttachments, aRequestID);
    	} else {
    		GTLog.log(12, TAG, "replyTo_interDevice() - No connection");
    	}
	}
		
	/**
	 * Compares by value, so two equal Integers such as 1000 and 1000 match even when they are
	 * different objects; null on either side counts as unequal.
	 */
	private static boolean integersEqual( Integer i1, Integer i2) {
		if (i1 == null || i2 == null) {
			return false;
		} else if (i1.intValue() == i2.intValue()) {
			return true;
		} else {
			return false;
		}	
	}	

    /**
     * Logs the count, the result and every key, then looks up by the exact key; returns null when
     * absent.
     */
    private InterDeviceConnection getConnection(String RemoteID) {
    	GTLog.log(16, TAG, "getInterDeviceConnection() - RemoteID = " + RemoteID + " connectionCount = " + connections.size());
    	InterDeviceConnection connection = connections.get(RemoteID);
    	GTLog.log(16, TAG, "getInterDeviceConnection() - connection = " + connection);
		for ( String key : connections.keySet() ) {
			GTLog.log(16, TAG, "getInterDeviceConnection() - key = " + key);
		}
    	return connections.get(RemoteID);
    }
    
    /**
     * Replaces any connection already stored under the same key.
     */
    private void addConnection(String RemoteID, InterDeviceConnection connection) {
    	GTLog.log(16, TAG, "addInterDeviceConnection() - RemoteID = " + RemoteID + " connectionCount = " + connections.size());
    	connections.put(RemoteID, connection);
    }

	/**
	 * Only a failed control message starts recovery; a failed policy send is only logged, and
	 * connection request results are ignored.
	 */
	public final void onMessageSendResult(String aMessageName, int aResultCode) {
		// a result code of 1 means the message was sent
    	if (aMessageName.equals("!interd_con_req")) {
    		// nothing to do for connection requests
    	} else if (aMessageName.equals("!interd_control")) {
			if (aResultCode != 1) {
				onControlMessageError();
			}
    	} else if (aMessageName.equals("!interd_policy")) {
			if (aResultCode != 1) {
		    	GTLog.log(16, TAG, "Policy Message sent failure error = "+ aResultCode);
			}
    	}
    }
    
	/**
	 * A missing acknowledgement is handled like a failed send, but only for control messages.
	 */
	public void onMessageAcknowledgementError(String aMessageName) {
    	if (aMessageName.equals("!interd_control")) {
	    	onControlMessageError();
    	}
	}

	/**
	 * Recovery is left to DeviceDataControl, which holds the queued data that the control message
	 * was meant to release.
	 */
	private void onControlMessageError() {
    	GTLog.log(16, TAG, "onControlMessageError()");
	    deviceDataControl.onControlMessageError();
	}
}
