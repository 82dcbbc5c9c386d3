package com.solmetro.gt.messaging;

import android.os.Messenger;

import com.solmetro.gt.icc.ActivationResult;
import com.solmetro.gt.ndkproxy.icc.InterDeviceSSPProtocol;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;
import com.solmetro.gt.wear.WearActivation;
import com.solmetro.gt.wearsupport.ActivationCallback;
import com.solmetro.gt.wearsupport.WearAddressUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives one side of the device-to-device activation handshake. Each outgoing step sets a
 * SENDING_* state and queues a message. onStatusChanged then moves it to SENT_*, and incoming
 * messages set RECEIVED_* states. Both paths call processState to pick the next step. The
 * initiator and the receiver take different branches of the same states.
 */
public class ActivationStateMachine  implements StatusCallback {
	private static final String logTag = ActivationStateMachine.class.getSimpleName();

	private SideChannelSignaller session;
	private String applicationName;
	private boolean initiator;
	private ActivationState state;
	private ActivationState previousState;
	private boolean userValidated; // Set to true after the user has input the validation code
	private ActivationResult remoteDetails;
	private InterDeviceSSPProtocol sspProtocol; // Used during security handshake 
	private InterDeviceManager manager;
	
	private Messenger messenger;
	
	/**
	 * Activation states within a subcontainer
	 */
	enum ActivationState {
		GDWEAR_ACTIVATE_STATE_IDLE, // Initial State
		GDWEAR_ACTIVATE_STATE_INITIATE, // Begin Activation
		GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY, // Send the DHPublic Key (to other device)  
		GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY, // Sent the DH public Key
		GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY, // Recieved the Devices DHPublic Key
		GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT, // Generate and send a  Commitment (Not initiator)
		GDWEAR_ACTIVATE_STATE_SENT_COMMITMENT, // Commitment was sent successfully
		GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT, // Commitment recieved (Initiating device)
		GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE, // Starts sending a random Nonce to remote device
		GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE, // Nonce Sent Successfully
		GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE, // Nonce Received from remote device
		GDWEAR_ACTIVATE_STATE_VALIDATION_VALUE_CALCULATED, // The user validation code has been calculated
		GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION, // Recieved the user validation value
		GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT, // Sending the DHCommittment
		GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT, // Sent the DHCommittment successfully
		GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT, // Received the DHCommittment from the remote device
		GDWEAR_ACTIVATE_COMPLETE, // Activation Complete
		GDWEAR_ACTIVATE_ERROR // Error
	}

	/**
	 * Constructor.
	 * @param messenger
	 * @param sideChannel
	 */
	ActivationStateMachine(Messenger messenger, SideChannelSignaller sideChannel, InterDeviceManager manager, boolean initiator) {
		// reset() runs while sspProtocol is still null, so nothing is released here; the protocol
		// object and remote details are created after it.
		reset();
		
		this.initiator = initiator;
		this.messenger = messenger;
		this.session = sideChannel;
		this.manager = manager;
		
		this.sspProtocol = new InterDeviceSSPProtocol();
		this.remoteDetails = new ActivationResult();
	}

	/**
	 * Reset the activation data and release the security protocol.
	 */
	public final void reset() {
		this.applicationName = null;
		this.userValidated = false;
		if (this.sspProtocol != null)
			this.sspProtocol.clearValues();
		this.sspProtocol = null;
		
		this.remoteDetails = null;
	}

	/*
	 * This will move the state to the new state
	 */
	private synchronized void setActivationState(ActivationState newState) {
		GTLog.log(16, logTag,
				"setActivationState current State = " + this.state + 
				" new State = " + newState +
				" current previous State = " + this.previousState);

		// previousState is read only when a remote DH commitment arrives, to see whether the state
		// before it was an error.
		previousState = this.state;
		this.state = newState;
	}

	/**
	 * This method will step through the various states required by the activation protocol.
	 * 
	 */
	private synchronized void processState() {
		GTLog.log(16, logTag,
				"processState current State = " + this.state);

		// The steps run in this order. The initiator sends its public key. The receiver answers
		// with its own key and then a commitment. The initiator then sends its nonce. The receiver
		// sends its nonce and computes the validation code. Last, the initiator checks the
		// commitment and computes the code.
		switch (this.state) {
		case GDWEAR_ACTIVATE_STATE_IDLE:
			// We should never get here
			break;
		case GDWEAR_ACTIVATE_STATE_INITIATE:
			this.sendDHPublicKey();
			this.sspProtocol.generateLocalNonce();
			break;
			
		case GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY:
			if (!this.initiator)
				this.sendCommitment();
			break;
		
		// The initiator lands here when the receiver's key comes back; it waits for the commitment
		// instead of replying.
		case GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY:
			if (!this.initiator) { // respond to the initiator
				this.sendDHPublicKey();
				this.sspProtocol.generateLocalNonce();
			}
			// Initiator will respond once it has processed the response message
			break;
			
		case GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT:
			if (this.initiator)
				this.sendLocalNonce();
			break;
		case GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE:
			if (!this.initiator)
				this.calculateValidation();
			break;
			
		// Only the initiator checks the commitment, and only after the remote nonce has been
		// stored; a mismatch ends activation with error 106.
		case GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE:
			if (this.initiator) { 
				if (this.sspProtocol.confirmCommitment()) 
					this.calculateValidation();
				else {
					// Commitment not confirmed GDWEAR_ACTIVATE_ERROR
					GTLog.log(12, logTag, "Commitment not confirmed");
					this.onActivationError(106);
				}
				
			} else { // receiver
				this.sendLocalNonce();
			}
			break;

		case GDWEAR_ACTIVATE_STATE_VALIDATION_VALUE_CALCULATED:
			// this state can be ignored
			break;
			
		// The local DH commitment is sent only after the user has confirmed the code.
		case GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION:
			this.userValidated = true;
			this.sendDHCommitment();
			break;
			
		// The local send and the remote DH commitment can complete in either order. Whichever of
		// this branch and RECEIVED_REMOTE_DHCOMMITMENT runs last does the confirmation.
		case GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT:
			// Check to see if the remote commit has arrived
			if (this.sspProtocol.hasRemoteDHCommitment())
				this.confirmRemoteDHCommitment();
			break;
		
		// Nothing is sent until the user confirms. The SENT_DHCOMMITMENT branch confirms once the
		// local commitment has gone out.
		case GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT:
			if (this.userValidated)
				this.confirmRemoteDHCommitment();
			else if (this.previousState != ActivationState.GDWEAR_ACTIVATE_ERROR) {
				// We need to wait before responding
				// until the user has entered the necessary validation value
				// This is handled by the onUserValidationResult() method
			}
			break;
			
		case GDWEAR_ACTIVATE_COMPLETE:
			// should not get here
			break;
			
		case GDWEAR_ACTIVATE_ERROR:
			break;
		}
	}

	/**
	 * Called with the result of sending a message to the remote device
	 * @param result
	 */
	@Override
	public final void onStatusChanged(int result) {
		GTLog.log(16, logTag,
				"onMessageSentResult result = " + result);

		// 1 means the message was sent; any other value is passed on as the activation error code,
		// unless the activation has already failed (the error message's own send failing).
		if (result != 1) {
			if (this.state != ActivationState.GDWEAR_ACTIVATE_ERROR)
				this.onActivationError(result);
		}
		else {
			// Set the state to indicate that the message has been sent
			// and then proceed with the next step of the protocol
			switch (state) {
			case GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY: {
				setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_DH_PUBLIC_KEY);
				processState();
				break;
			}

			case GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT: {
				setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_COMMITMENT);
				processState();
				break;
			}
			case GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE: {
				setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_LOCAL_NONCE);
				processState();
				break;
			}
			case GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT: {
				setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENT_DHCOMMITMENT);
				processState();
				break;
			}
			// A status that arrives in any state other than SENDING_* is ignored. This includes
			// the result of sending an error message, because the state is already ERROR by then.
			default:
				break;
			}
		}
	}

	/**
	 * This method handles teh communication of the first part of the activation protocol
	 * and sends the device public key to remote device
	 */
	private void sendDHPublicKey() {
		GTLog.log(16, logTag,
				"activateDHSendPublicKey application = " + applicationName);

		// This method will send the DH public key to the remote device
		// Result is reported to onStatusChanged
		setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DH_PUBLIC_KEY);
		
		Map<String, Object> headers = new HashMap<String, Object>(1);
		// Message IDs 0 to 4 mean public key, commitment, nonce, DH commitment and error. They
		// must match the cases in processSubContainerActivation on the remote side.
		headers.put("GDWEAR_activation_messID", 0);
		CommandRequestTask commandRequest = new CommandRequestTask(applicationName, "SUB_ACT", false, false, headers, session, 
				null, this, sspProtocol, null);

		TaskQueue.queueTask(messenger, commandRequest);
	}

	/**
	 * This method handles teh communication of the second part of the activation protocol
	 * and sends the Commitment to remote device
	 */
	private void sendCommitment() {
		GTLog.log(16, logTag, "sendCommitment");

		setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_COMMITMENT);

		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("GDWEAR_activation_messID", 1);
		CommandRequestTask commandRequest = new CommandRequestTask(applicationName, "SUB_ACT", false, false, headers, session, 
				null, this, sspProtocol, null);

		TaskQueue.queueTask(messenger, commandRequest);
	}

	/**
	 * This method handles teh communication of the third part of the activation protocol
	 * and sends the Nonce to remote device
	 */
	private void sendLocalNonce() {
		GTLog.log(16, logTag, "sendLocalRandomNonce");

		setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_LOCAL_NONCE);

		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("GDWEAR_activation_messID", 2);
		CommandRequestTask commandRequest = new CommandRequestTask(applicationName, "SUB_ACT", false, false, headers, session, 
				null, this, sspProtocol, null);

		TaskQueue.queueTask(messenger, commandRequest);
	}

	/**
	 * This method handles the communication of the fourth part of the activation protocol
	 * and sends the DHCommitment to remote device
	 */
	private void sendDHCommitment() {
		GTLog.log(16, logTag, "sendDHCommitment");

		setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_SENDING_DHCOMMITMENT);

		Map<String, Object> headers = new HashMap<String, Object>(1);
		headers.put("GDWEAR_activation_messID", 3);
		CommandRequestTask commandRequest = new CommandRequestTask(applicationName, "SUB_ACT", false, false, headers, session, 
				null, this, sspProtocol, null);

		TaskQueue.queueTask(messenger, commandRequest);
	}

	/**
	 * This method handles teh communication of the fifth part of the activation protocol
	 * and confirms the remote DHCommitment
	 */
	private void confirmRemoteDHCommitment() {
		GTLog.log(16, logTag, "confirmRemoteDHCommitment");

		// A failed remote DH commitment check reports error 106 and no key is derived. The final
		// key depends on the initiator flag, so each side passes its own role.
		if (sspProtocol.confirmDHCommitment()) {
			// We have a valid commitment from the other end of the communication
			sspProtocol.calculateLinkKey(initiator);

			// Activation has completed successfully
			String sharedSecret = sspProtocol.getLinkKey();
			
			this.setActivationState(ActivationState.GDWEAR_ACTIVATE_COMPLETE);

			// On success the error code is 0, and the shared secret and the remote details
			// gathered from message 0 are passed on.
			manager.onActivationResult(true, sharedSecret, 0, remoteDetails);

		} else {
			GTLog.log(12, logTag, "confirmRemoteDHCommitment - Remote commitment failed");
			this.onActivationError(106);
		}
	}

	// ===========================================================================
	// Activation Routines
	// ===========================================================================

	/**
	 * Start the activation process 
	 * 
	 */
	public final void startActivation(String sideChannelName) {
		// This is the top level activation step.

		// Prefix with the standard gdWear prefix
		this.applicationName = "!!GDWEAR!!" + sideChannelName;

		// Start Activation Process		
		setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_INITIATE);
		// The prefixed name addresses only the first message; a received message 0 replaces it
		// with a node-specific name.
		processState();
	}

	/**
	 * @param userValue This is a string value representing the User entered validation code
	 * @param activationResult {@link ActivationCallback.ActivationResult}
	 */
	public final void onUserValidationResult(String userValue, ActivationCallback.ActivationResult activationResult) {
		// Handle the result of the user validation
		if (activationResult == ActivationCallback.ActivationResult.Success) {
			// Compare the hastCodes as a secondary check
			if (userValue.equals(this.sspProtocol.getValidationCode())) {
				setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_USER_VALIDATION);
				processState();
				return;
			}
		}
		// Reached on a failure result or on a code that differs from the locally calculated one.
		// userValue must be non-null when the result is Success, since it is dereferenced first.
		GTLog.log(12, logTag, "confirmRemoteDHCommitment - user validation code failed");
		this.onActivationError(107);
	}

	/**
	 * Calculates the user validation code and passes it on to the activation data
	 */
	private void calculateValidation() {
		GTLog.log(16, logTag, "calculateValidation");

		// processState does nothing in this state; the flow resumes when onUserValidationResult is
		// called with the user's entry.
		this.setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_VALIDATION_VALUE_CALCULATED);

		sspProtocol.calculateValidationCode(initiator);
		String hashCode = this.sspProtocol.getValidationCode();

		// Send the user validation code to the Activation Data.
		manager.promptUserToAcceptValidationCode(hashCode);
	}

	// ===========================================================================
	// Callback Activation Routines
	// ===========================================================================

	/**
	 * This method is called for every message received from the remote device and handles it appropriately
	 * 
	 * 
	 * @param sideChannelName
	 * @param sender
	 * @param headers
	 * @return always true
	 */
	public final boolean processSubContainerActivation(String sideChannelName, String sender, Map<String, Object> headers) {
		GTLog.log(16, logTag,
				"processSubContainerActivation(" + sideChannelName + ")\n");

		// Extract the generic message ID value
		WearActivation activationMessage = WearActivation.fromMap(headers);
		GTLog.log(16, logTag,	"processSubContainerActivation messageID = " + activationMessage.activationMessageId + "\n");

		// Generate a node specific name so that messages
		// can be sent back to the correct device.
		String activationName = WearAddressUtil.addNodeId(sideChannelName, activationMessage.sendingNode);

		// Switch on the messageID

		switch (activationMessage.activationMessageId)
		{
		// Both sides reach this case: the receiver on the initiator's key, the initiator on the
		// reply. applicationName is set before the policy check so that the error 109 reply
		// reaches the sending node.
		case 0:
			// DH Public Key has been recieved from remote device
			// application name for the current state machine
			this.applicationName = activationName;

			// Check that subcontainers are allowed
			if (!this.manager.isSubContainersAllowed())
			{
				GTLog.log(16, logTag,
						"processSubContainerActivation() subContainers Not Allowed by Policy");

				this.onActivationError(109);
				break;
			}
			
			// Set the public key details
			this.sspProtocol.setRemoteDHPublicKey(activationMessage.serverPublic);
			this.sspProtocol.setRemoteDeviceId(activationMessage.sendingNode);
			this.sspProtocol.setLocalDeviceId(this.session.getLocalWearNodeId());
			
			this.remoteDetails.deviceId = activationMessage.sendingNode;
			this.remoteDetails.appId = activationMessage.gdAppId;
			this.remoteDetails.appVersion = activationMessage.gdAppVersion;
			this.remoteDetails.sender = sender;

			// Response to remote device is done later
			this.setActivationState(ActivationState.GDWEAR_ACTIVATE_RECEIVED_REMOTE_DH_PUBLIC_KEY);
			processState();
			break;

		case 1:
			// Commitment has arrived.
			this.sspProtocol.setRemoteCommitment(activationMessage.commitment);
			this.setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_COMMITMENT);

			processState();
			break;

		case 2:
			// Nonce arrived
			this.sspProtocol.setRemoteRandomNonce(activationMessage.nonce);
			this.setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_NONCE);

			processState();
			break;

		case 3:
			// Commitment arrived
			this.sspProtocol.setRemoteDHCommitment(activationMessage.dhCommitment);
			this.setActivationState(ActivationState.GDWEAR_ACTIVATE_STATE_RECEIVED_REMOTE_DHCOMMITMENT);

			processState();
			break;

		// The state is set to ERROR first so onActivationError does not echo the error back to the
		// remote device.
		case 4:
			// Error reported by the remote device, so no error is sent back.
			this.setActivationState(ActivationState.GDWEAR_ACTIVATE_ERROR);
			this.onActivationError(activationMessage.error);
			break;
		}

		// Unknown message IDs are ignored; the result is always true.
		return true;
	}

	/**
	 * Handle an error within the activation protocol and send a notification to remote end
	 * 
	 * @param error
	 */
	private void onActivationError(int error) {
		// Generate an Error message to send to the remote device
		// Don't send error if we are already in the error state since this would generate a loop.
		if ( (this.state != ActivationState.GDWEAR_ACTIVATE_ERROR) && (error != 103) ) {
			// Send an ERROR message like the others with a header message ID
			// and the error in an extra KEY
			GTLog.log(16, logTag, "onActivationError() - Sending remote Error");
			
			// Error 103 is reported locally only and is never sent to the remote device.
			Map<String, Object> headers = new HashMap<String, Object>(1);
			headers.put("GDWEAR_activation_messID", 4);
			headers.put("GDWear_error", error);
			
			CommandRequestTask commandRequest = new CommandRequestTask(applicationName, "SUB_ACT", false, false, headers, session, 
					null, this, this.sspProtocol, null);

			TaskQueue.queueTask(this.messenger, commandRequest);
		}

		// The failure is always reported locally, with no secret and no policy details, even when
		// no message was sent.
		this.setActivationState(ActivationState.GDWEAR_ACTIVATE_ERROR);
		manager.onActivationResult(false, null, error, null);
	}
}
