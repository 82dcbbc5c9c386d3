/*
 * Builds the annotation map for one side-channel command, sends it through SideChannelSignaller
 * and records the outcome on the shared IccChannel. An authorized CON_REQ adds a fresh DH public
 * key, plus values derived with the link key for that key and for the auth sequence number.
 * SUB_ACT adds one SSP protocol value, chosen by the activation message id. ACT_REQ, ACT_RESP and
 * STREAM_PUSH return before sending, and the other commands, CONTROL_MESSAGE included, go out with
 * the common annotations. A send result of 1 counts as success, and the status callback then
 * receives the raw result either way.
 */
package com.solmetro.gt.messaging;

import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.ndkproxy.icc.IccChannel;
import com.solmetro.gt.ndkproxy.icc.InterDeviceSSPProtocol;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;
import com.solmetro.gt.wear.WearActivation;

import java.util.HashMap;
import java.util.Map;

public final class CommandRequestTask implements Runnable
{
  private static final String TAG = CommandRequestTask.class.getSimpleName();
  private String destinationAddress;
  private StatusCallback callback;
  private InterDeviceConnection linkKeyState;
  private InterDeviceSSPProtocol sspProtocol;
  private String command;
  private boolean authorize;
  private boolean encrypted;
  private Map<String, Object> annotations;
  private SideChannelSignaller sender;
  private AuthDelegateListener errorListener;
  
  public CommandRequestTask(String dstAddr, String cmd, boolean encr, boolean shouldAuth, Map<String, Object> anon, SideChannelSignaller sndr, AuthDelegateListener errorListn, StatusCallback cb, InterDeviceSSPProtocol sspProtoc, InterDeviceConnection linkState) {
    this.destinationAddress = dstAddr;
    this.encrypted = encr;
    this.authorize = shouldAuth;
    this.annotations = anon;
    this.sender = sndr;
    this.errorListener = errorListn;
    this.command = cmd;
    this.callback = cb;
    this.sspProtocol = sspProtoc;
    this.linkKeyState = linkState;
  }
  
  public final void run() {
    String scType = "sc2";
    String scVersion = "1";
    // The caller's annotations are copied in, so the puts below never touch the map passed to the
    // constructor.
    Map msgAnnot = new HashMap(4);
    
    GTLog.log(16, TAG, 
      "run() command = " + this.command + " numberAnnotation = " + (this.annotations == null ? 0 : this.annotations.size()));
    
    if (this.annotations != null) {
      msgAnnot.putAll(this.annotations);
    }
    // Put after the copy, so it replaces any timestampKey the caller supplied.
    msgAnnot.put("timestampKey", System.currentTimeMillis());
    
    if ("CON_REQ".equals(this.command)) {
      GTLog.log(16, TAG, "run() CON_REQ\n");
      
      if (this.authorize) {
        GTLog.log(16, TAG, "run() should authorize\n");
        
        // The DH container is created first, and the public key and both derived values below are
        // read from linkKeyState after it.
        this.linkKeyState.createDhContainer();
        
        msgAnnot.put("serverPublic", this.linkKeyState.getDhPublicKey());
        
        InterDeviceManager mgr = InterDeviceManager.getInstance();
        
        String linkKeyString = mgr.getLinkKey();
        GTLog.log(16, TAG, "link key size =" + (linkKeyString == null ? 0 : linkKeyString.length()) + "\n");
        // A null or empty link key ends the run before anything is sent or the status callback
        // runs; an error listener, when set, is told 108.
        if ((linkKeyString == null) || (linkKeyString.equals(""))) {
          if (this.errorListener != null) {
            this.errorListener.onFailure(108);
          }
          return;
        }
        
        // Both link-key values use the same key string, fetched once above.
        String signedPublicContainer = this.linkKeyState.getDhLocalPublicKeySignature(linkKeyString);
        msgAnnot.put("serverPublicHash", signedPublicContainer);
        
        int sequenceNumberInt = this.linkKeyState.getAuthSequenceId();
        String sequenceNumberHash = this.linkKeyState.getSequenceNumberSignature(linkKeyString, 
          sequenceNumberInt);
        
        msgAnnot.put("sequenceNumberHashKey", sequenceNumberHash);
        msgAnnot.put("sequenceNumberKey", sequenceNumberInt);
      }
    }
    else if ("CONTROL_MESSAGE".equals(this.command))
    {
      // control messages are sent with the common annotations only
    }    
    else if ("SUB_ACT".equals(this.command))
    {
      // The id is read from the caller's annotations, not from msgAnnot. Ids 0 to 3 each add one
      // SSP value, and any other id matches no case and sends the common annotations only.
      int sequence = WearActivation.fromMap(this.annotations).activationMessageId;    
     
      switch (sequence)
      {
        case 0: 
          this.sspProtocol.createDHContainer();
          
          msgAnnot.put("serverPublic", this.sspProtocol.getLocalDHPublicKey());
          
          break;
        case 1: 
        	this.sspProtocol.computeLocalCommitment() ;
          
          msgAnnot.put("GDWear_commitment", this.sspProtocol.getLocalCommitment());
          break;
        case 2: 
          msgAnnot.put("GDWear_nonce", this.sspProtocol.getLocalNonce());
          break;
        case 3: 
          this.sspProtocol.computeDHCommitment();
          msgAnnot.put("GDWear_dh_commitment", this.sspProtocol.getLocalDHCommitment());
      }
    } else if (("ACT_RESP".equals(this.command)) || ("ACT_REQ".equals(this.command)))
    {
      // These commands leave without sending, without changing the channel state and without
      // calling either callback.
      return;
    } else if ("STREAM_PUSH".equals(this.command))
    {
      return;
    }
    // The destination address fills all three address arguments, and scType and scVersion are
    // fixed.
    int result = this.sender.sendSideChannelData(this.destinationAddress, this.destinationAddress, this.destinationAddress, scType, scVersion, this.command, 
      msgAnnot);
    
    // On success the channel state follows the command: 4 after CON_REQ, 5 after SUB_ACT and 0
    // otherwise. Any other result resets the state to 0 and passes the code to the error listener.
    if (result == 1)
    {
      if ("CON_REQ".equals(this.command)) {
        IccChannel.getInstance().setState(4);
      }
      else if ("SUB_ACT".equals(this.command)) {
        IccChannel.getInstance().setState(5);
      } else {
        IccChannel.getInstance().setState(0);
      }
    }
    else
    {
      IccChannel.getInstance().setState(0);
      if (this.errorListener != null) {
        this.errorListener.onFailure(result);
      }
    }
    // Reached after every send, success or failure, but not after the early returns above.
    if (this.callback != null) {
      this.callback.onStatusChanged(result);
    }
  }
}
