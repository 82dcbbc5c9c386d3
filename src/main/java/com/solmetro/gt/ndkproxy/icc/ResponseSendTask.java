/*
 * Sends one response over the side channel to IccActivity in packageName. For ACT_RESP the token
 * comes from the IccSession registered under packageName, and that session is consumed. For every
 * other type the token comes from the IccConnection found for packageName. After a send the
 * channel state returns to 0. When no session or connection is found, the method returns without
 * sending or changing state.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;

import java.util.HashMap;
import java.util.Map;

/**
 * Task to be passed to tread, that will send response.
 */
public final class ResponseSendTask implements Runnable {

  private String responseType;
  private String packageName;
  private String destination;
  private SideChannelSignaller sender;
  private Map<String, Object> extras;
  
  public ResponseSendTask(
    String packageName,
    String destination,
    String responseType,
    Map<String, Object> bundle,
    SideChannelSignaller sender) {
    
    this.packageName = packageName;
    this.destination = destination;
    this.extras = bundle;
    this.sender = sender;
    this.responseType = responseType;
  }

  public final void run() {
    // packageId appears only in log messages; the lookups and the send use packageName.
    String packageId = destination.indexOf(packageName) != -1? destination : packageName + '.' + destination;
    String channelName = "sc2";
    String messageDataFlag = "1";
    Map<String, Object> parameters = null;
    int bundleSize = 4;
    IccSession session = null;
    IccConnection connection = null;
    String token = "";
    
    parameters = new HashMap<String, Object>(bundleSize);
    parameters.put("timestampKey", System.currentTimeMillis());
    
    if ("ACT_RESP".equals(this.responseType)) {
      GTLog.log(16, "ResponseSendTask", "run() ACT_RESP\n");
      
      if (this.extras != null) {
        parameters.putAll(this.extras);
      }
      session = SessionRegistrar.getInstance().getSession(packageName);
      if (session == null) {
        GTLog.log(16, 
        		"ResponseSendTask",
        		new StringBuilder()
            .append("run() No session found for app=")
            .append(packageId)
            .append(", package=")
            .append(packageName)
            .append("\n")
            .toString());
        return;
      }
      token = session.getApplicationId();
      // The session is removed after its token is read, so a second ACT_RESP for the same package
      // finds nothing and sends nothing.
      SessionRegistrar.getInstance().unregister(packageName);
    }
    
    if (!"ACT_RESP".equals(this.responseType)) {
      connection = IccChannel.findConnection(packageName);
      if (connection == null) {
        GTLog.log(16, 
        		"ResponseSendTask",
        		new StringBuilder()
            .append("run() No connection found for app=")
            .append(packageId)
            .append(", package=")
            .append(packageName)
            .append("\n")
            .toString());
        return;
      }
      token = connection.getApplicationId();
    }
    
    // The send result is ignored, and state is reset to 0 whatever it returns.
    this.sender.sendSideChannelData(
        token,
        packageName,
        IccActivity.class.getName(),
        channelName,
        messageDataFlag,
        this.responseType,
        parameters);

    IccChannel channel = IccChannel.getInstance();
    channel.setState(0);
  }
}
