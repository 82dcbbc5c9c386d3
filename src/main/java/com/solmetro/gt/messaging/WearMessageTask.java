/*
 * Runnable queued by the manager that finishes a message bundle and passes it to the side channel
 * signaller for one node. For a type 401 control message with a session, it adds the signed
 * container id as payload, which the receiver checks in onControlMessage. A policy message with a
 * session has its body encrypted and Base64 encoded. The bundle is changed in place, then sent
 * with the node id and message type.
 */
package com.solmetro.gt.messaging;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.sidechannel.SideChannelSignaller;

public final class WearMessageTask implements Runnable {
   private static final String TAG = WearMessageTask.class.getSimpleName();
   private String nodeId;
   private String type;
   private Bundle bundle;
   private SideChannelSignaller signaller;
   /**
    * May be null, and then the bundle is sent as given.
    */
   private InterDeviceConnection session;

   public WearMessageTask(String aNodeId, String aMessageType, Bundle aBundle, SideChannelSignaller aSignaller, InterDeviceConnection aSession ) {
      this.nodeId = aNodeId;
      this.type = aMessageType;
      this.bundle = aBundle;
      this.signaller = aSignaller;
      this.session = aSession;
   }

   public void run() {
      if("CONTROL_MESSAGE".equals(this.type)) {
            // auth requests carry the signed container id as payload
         String constructedMessage  = null;
            if (session != null) {
               // Bundle.getInt returns 0 for a missing key, so a bundle without a type gets no
               // payload.
               if (bundle.getInt("GDWear_Control_Message_Type") == 401) {
                  constructedMessage = session.signContainerId();
                  bundle.putString("GDWear_Control_Message_Payload", constructedMessage);
               }
            }
        } else if ("POLICY_MESSAGE".equals(this.type)) {
            // policy body is encrypted for the session and sent Base64 encoded
         if (session != null) {
            String message = bundle.getString("GDWear_policy_body");
            byte[] attr = session.encryptDataToSend(message.getBytes());
            // Base64.DEFAULT matches the decode in onPolicyReceived.
            String payload = Base64.encodeToString(attr, Base64.DEFAULT);
            bundle.putString("GDWear_policy_body", payload);
         }
      }

    	// Sent for every message type, including those that neither branch above changed.
    	this.signaller.sendSideChannelBundle(this.nodeId, this.type, this.bundle);
    }
}
