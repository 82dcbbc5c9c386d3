/*
 * Receives decoded wear traffic: data payloads, policy strings, control messages and peer
 * connection changes. Returning true from onControlMessage stops GTWearInterDeviceListenService
 * from forwarding that message as an intent.
 */
package com.solmetro.gt.wearsupport;

public interface GTWearMessageListener {
    void onDataReceived(String sourceNode,
                        String requestID,
                        String data,
                        int messageType,
                        String fileName);


    void onPolicyReceived(String fullPolicy);

    boolean onControlMessage(int message_type,
                             String payload,
                             String source_node,
                             boolean proxied_connection);

    void onPeerConnected();

    void onPeerDisconnected();
}
