/*
 * Wraps a Google Play services GoogleApiClient for the Wearable API. It sends typed messages to
 * connected wearable nodes and forwards node connect and disconnect events to a registered
 * GTWearConnectionNotifier. connect builds the client and blocks for up to 3 seconds. A one-permit
 * semaphore is held from a successful connect until close, so a second connect waits for close.
 * Each send maps the message type to a path, sends the DataMap bytes and briefly waits for a
 * result callback, which writes lastResultCode; mapErrorCode translates Google status codes into
 * this class's result codes.
 */
package com.solmetro.gt.wearsupport;

import android.content.Context;
import android.os.Bundle;

import com.solmetro.gt.ndkproxy.util.GTLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class GTWearInterDeviceControl implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	private static final String TAG = GTWearInterDeviceControl.class.getSimpleName();
	
	private GoogleApiClient apiClient;
	
	private Semaphore connectSemaphore;
	/**
	 * Set by createInstance; getInstance returns null until that has been called.
	 */
	private static GTWearInterDeviceControl instance = null;
	
	private GTWearConnectionNotifier nodeListener;

	private GTWearMessageListener messageListener;

	/**
	 * Preset to 113 before each send and overwritten by onResult, so it holds the outcome of the
	 * latest message only.
	 */
	private int lastResultCode;

	
	private GTWearInterDeviceControl() {
		GTLog.log(16, TAG, "GTWearInterDeviceControl()");
		connectSemaphore = new Semaphore(1);
	}
	
	public static GTWearInterDeviceControl createInstance() {
		if (instance == null) {
			instance = new GTWearInterDeviceControl();
		}
		return instance;
	}
	
	public static GTWearInterDeviceControl getInstance() {
		return instance;
	}


	/**
	 * Registers a GTWearConnectionNotifier that is used for notification changes in connected nodes
	 */
	public void registerClientWearableListenerService(GTWearConnectionNotifier nodeListener) {
		this.nodeListener = nodeListener;
	}
	
	
	
	public int connect(Context appContext) {
		GTLog.log(16, TAG, "GDWear connect to Google APIs");
		// You cant connect form different threads at the same time.
		try {
			// Blocks while an earlier successful connect still holds the permit; an interrupt
			// returns 104 without taking it.
			connectSemaphore.acquire();
		} catch (InterruptedException e) {
			GTLog.log(12, TAG, "Error Getting Semaphore");
			return 104;
		}
		GTLog.log(16, TAG, "GDWear connect to Google APIs - Access Granted");
		apiClient =  new GoogleApiClient.Builder(appContext)
        .addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
		
		ConnectionResult result = apiClient.blockingConnect(3, TimeUnit.SECONDS);
		// On success the permit stays taken until close releases it.
		if (result.isSuccess()) {
			return 1;
		}
		GTLog.log(16, TAG, "GDWear connect to Google APIs FAILED reason = " + result.getErrorCode());
		// A failed connect drops the client and gives back the permit so a retry can proceed; for
		// example, error code 2 maps to 102.
		apiClient = null;
		connectSemaphore.release();
		return mapErrorCode(result.getErrorCode());
	}
	
	public String getLocalNodeID() {
		// await blocks the calling thread until the lookup completes, and it relies on the client
		// built by connect.
		String nodeID = Wearable.NodeApi.getLocalNode(apiClient).await().getNode().getId();
		GTLog.log(16, TAG, "Local Node ID =  " + nodeID);
		return nodeID;
	}
	
	
	public Collection<String> getConnectedNodes() {
		// The set removes duplicate IDs and stays empty when the result has no node list.
		Collection<String> nodeIDs = new HashSet<String>();
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
		
		if (nodes.getNodes() != null) {
			GTLog.log(16, TAG, "getNodes number Nodes = " + nodes.getNodes().size());
			for (Node node : nodes.getNodes()) {
				nodeIDs.add(node.getId());
				GTLog.log(16, TAG, "getNode nodeID = " +  node.getId() + " nodeDisplayName =" +  node.getDisplayName());
			}
		} else {
			GTLog.log(16, TAG, "getConnectedNodes returned NULL");
		}
		 
		return nodeIDs;
	}

	
	public int sendMessageToNode(String nodeID, String messageType, Bundle b) {
		GTLog.log(16, TAG, "GDWear sendMessageToNode Node = " + nodeID);
		return sendDataMap(nodeID, messageType, DataMap.fromBundle(b));
	}
	
	
	public int sendMessageToNode(String nodeID, String messageType, String payload, String title, String cc) {
		GTLog.log(16, TAG, "GDWear sendMessageToNode Node = " + nodeID);
		
		DataMap dataMap = new DataMap();
		dataMap.putString("GDWEAR_Intent_Payload", payload);
		dataMap.putString("GDWEAR_Intent_Extra_Title", title);
		dataMap.putString("GDWEAR_Intent_Extra_CC", cc);
		 
		return sendDataMap(nodeID, messageType, dataMap);
	}


	
	// This method does the actual sending to the other node
	private int sendDataMap(String nodeID, String messageType, DataMap dataMap) {

		String path = null;
		
		    // Types are matched exactly, and the ping case matches the path string itself. An
		    // unmatched type leaves path null, and a null messageType throws NullPointerException.
		    if (messageType.equals("CON_REQ")) {
		      path = "/!gdwear_con_req";
		    } else if (messageType.equals("CON_RESP")) {
		      path = "/!gdwear_con_resp";
		    } else if (messageType.equals("CONTROL_MESSAGE")) {
		      path = "/!gdwear_control";
		    } else if (messageType.equals("POLICY_MESSAGE")) {
		      path = "/!gdwear_policy";
		    } else if (messageType.equals("SUB_ACT")) {
		      path = "/!gdwear_act";
		    } else if (messageType.equals("SUB_DATA")) {
		      path = "/!gdwear_data";
		    } else if (messageType.equals("/!gdwear_ping")) {
		      path = "/!gdwear_ping";
		    }

		// If the callback has not arrived when the wait ends, waitOnObject still returns 1, and
		// this preset 113 is what the caller gets.
		lastResultCode = 113;
		// A fresh callback object per send keeps its notified flag from carrying over to the next
		// message.
		GTWearInterDeviceControlResult result = new GTWearInterDeviceControlResult();

		// Send the rpc
		Wearable.MessageApi.sendMessage(apiClient, nodeID, path, dataMap.toByteArray()).setResultCallback(result);		

		
		 int rtn = result.waitOnObject();
		
		// Only an interrupted wait, which returns 100, exits here.
		if (rtn != 1) {
			return rtn;
		}

		GTLog.log(16, TAG, "GDWear returning " + lastResultCode);
		return lastResultCode;
	}

	/**
	 * Hands one sendMessage result back to the waiting sender through a private lock; notified
	 * lets waitOnObject skip the wait when onResult ran first.
	 */
	class GTWearInterDeviceControlResult implements ResultCallback<MessageApi.SendMessageResult> {
		private Object lock = new Object();
		private boolean notified = false; // This is need to handle case notify is called before wait.
	
		public int waitOnObject() {
			try {
				synchronized (lock) {
					if (!notified) {
						GTLog.log(16, TAG, "Calling Wait");
						// Waits once, for at most 150 ms. A timeout, a spurious wakeup and a real
						// notify all return 1; only lastResultCode tells them apart.
						lock.wait(150L);
					} else {
						GTLog.log(16, TAG, "Wait not needed as Notify called");
					}
				}
			} catch (InterruptedException e) {
				return 100;
			}
			return 1;
		}

		@Override
		public void onResult(MessageApi.SendMessageResult sendMessageResult) {
			boolean success = sendMessageResult.getStatus().isSuccess();
			
			GTLog.log(16, TAG, "MessageSendSuccess =" + success + " statusCode = " + sendMessageResult.getStatus().getStatusCode());
			if (!success) {
				GTLog.log(16, TAG, "MessageSendFailed error code =" + sendMessageResult.getStatus().getStatusCode());
				// A failure code is translated; for example, a status code of 4000 becomes 103.
				lastResultCode = mapErrorCode(sendMessageResult.getStatus().getStatusCode());
			} else {
				lastResultCode = 1;
			}
			synchronized (lock) {
				GTLog.log(16, TAG, "Calling Notify");
				notified = true;
				lock.notify();
			}
		}
	}
	
	
	public int sendMessage(String messageType, String payload, String title, String cc) {
		Collection<String> nodes = getConnectedNodes();
		// 103 means no connected node. Per-node results are ignored, so 1 is returned whenever at
		// least one node exists.
		if (nodes.size() == 0) {
			return 103;
		}
		for (String node : nodes) {
			sendMessageToNode(node, messageType, payload, title, cc);
		}
		return 1;
	}

	public int sendMessage(String messageType, Bundle b) {
		Collection<String> nodes = getConnectedNodes();
		if (nodes.size() == 0) {
			return 103;
		}
		for (String node : nodes) {
			sendMessageToNode(node, messageType, b);
		}
		return 1;
	}
	
	
	
	public void close() {
		// Only a live client is closed; a second close finds apiClient null and releases nothing.
		if (apiClient != null) {
			GTLog.log(16, TAG, "close GoogleAPIClient ");
			apiClient.disconnect();
			apiClient = null;
			connectSemaphore.release();
		}
	}



	@Override
	public void onConnected(Bundle connectionHint) {
	}



	@Override
	public void onConnectionSuspended(int cause) {
	}



	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}



	public void registerGTWearMessageListener(GTWearMessageListener messageListener) {
		GTLog.log(16, TAG, "registerGTWearMessageListener " + messageListener);
		this.messageListener = messageListener;
	}


	// Returns the registered message listener.
	public GTWearMessageListener getGTWearMessageListener() {
		return messageListener;
	}

	
	public void onMessageReceived(MessageEvent messageEvent) {
		if (nodeListener != null) {
		}
	}


	public void onDataChanged(DataEventBuffer dataEvents) {
		if (nodeListener != null) {
		}
	}



	/**
	 * Without a registered notifier, node events are dropped.
	 */
	public void onNodeConnected(Node node) {
		if (nodeListener != null) {
			nodeListener.notifyPeerConnected(node);
		}
	}



	public void onNodeDisconnected(Node node) {
		if (nodeListener != null) {
			nodeListener.notifyPeerDisconnected(node);
		}
	}


	// Maps Google Play services and Wearable status codes to this class's result codes.
	private static int mapErrorCode(int googleErrorCode) {
		// -1 and 0 become 1; an unlisted code such as 7 falls through to 100.
		switch (googleErrorCode) {
			case -1:
			case 0:
				return 1;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return 102;
			case 9:
			case 10:
			case 11:
			case 16:
				return 101;
			case 4000:
			case 4004:
				return 103;
			case 4001:
			case 4002:
				return 111;
			case 4003:
			case 4005:
				return 110;
			default:
				return 100;
		}
	}

	
}
