/*
 * Builds a parameter map for one side-channel request, sends it through SideChannelSignaller and
 * records the outcome in IccChannel's shared state. CON_REQ and ACT_REQ merge the caller's extras.
 * As flagged, they also find or create the IccConnection and fetch a client certificate from the
 * ClientListener, and install a fresh GTContainerCrypto whose public key is sent. ACT_RESP only
 * merges extras. STREAM_PUSH needs an existing connection and a fetcher; it refreshes the server
 * certificate and adds a listening port. Early failures set state 0 and return without sending.
 * After a send, a successful CON_REQ or ACT_REQ sets state 4 and every other case sets 0.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.icc.ByteCounter;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public final class RequestSendTask implements Runnable {
  
  private String packageName;
  private String destination;
  private String requestType;
  private SideChannelSignaller sender;
  private Map<String, Object> extras;
  private ClientListener fetcher;
  private AuthDelegateListener callback;
  private String requestId;
  private boolean connectRequested;
  private boolean authorizeRequested;
  
  public RequestSendTask(
    String packageName,
    String destination,
    String requestType,
    String requestId,
    boolean connectRequested,
    boolean authorizeRequested,
    Map<String, Object> bundle,
    SideChannelSignaller sender, 
    ClientListener providersProtocol, 
    AuthDelegateListener delegateListener) {
    this.packageName = packageName;
    this.destination = destination;
    this.connectRequested = connectRequested;
    this.authorizeRequested = authorizeRequested;
    this.extras = bundle;
    this.sender = sender;
    this.fetcher = providersProtocol;
    this.callback = delegateListener;
    this.requestType = requestType;
    this.requestId = requestId;
  }

  public final void run() {
    // indexOf matches the name anywhere in destination, not only as a prefix. With packageName
    // "com.a", destination "svc" gives "com.a.svc", while destination "com.a.svc" is kept as it
    // is.
    String packageId = destination.indexOf(packageName) != -1? destination : packageName + '.' + destination;
    // These defaults stay in place when no fetcher is set, so a connect request without one sends
    // these bytes as clientCert.
    byte[] clientCert = "myClientCert".getBytes();
    byte[] serverCert = "myServerCert".getBytes();
    String channelName = "sc2";
    String messageDataFlag = "1";
    Map<String, Object> parameters = null;
    IccConnection connection = null;
    IccChannel channel = null;
    ByteArrayBuffer buffer = null;
    ByteCounter counter = null;
    // Starts at 0 and is replaced by the counter's value only after a successful fetch. It is sent
    // as enterpriseUserNumber whenever a connect is requested.
    Integer enterpriseId = 0;
    int size = 4;
    
    parameters = new HashMap<String, Object>(size);
    parameters.put("requestId", this.requestId);
    parameters.put("timestampKey", System.currentTimeMillis());
    // Any other request type skips every branch and is still sent, with only requestId and
    // timestampKey.
    if ("CON_REQ".equals(this.requestType) || "ACT_REQ".equals(this.requestType)) {
      if ("CON_REQ".equals(this.requestType)) GTLog.log(16, "RequestSendTask", "run() CON_REQ\n");
      else GTLog.log(16, "RequestSendTask", "run() ACT_REQ\n");
      
      if (this.extras != null) {
        // Extras are merged after requestId and timestampKey, so an extra with either key
        // overrides them; keys put later, such as clientCert or serverPublic, override extras.
        parameters.putAll(this.extras);
      }

      // sent connect message
      if (this.connectRequested) {
        GTLog.log(16, "RequestSendTask", "run() should connect\n");
        
        connection = IccChannel.getConnection(packageId, packageName);
        if (connection == null) {
          GTLog.log(16, "RequestSendTask", "run() CON_REQ: creating connection");
          channel = IccChannel.getInstance();
          connection = channel.createConnection(packageId, true);
        }

        if (this.fetcher != null) {
          GTLog.log(16, "RequestSendTask", "run() CON_REQ: getting information\n");
          
          buffer = new ByteArrayBuffer(1024);
          counter = new ByteCounter(enterpriseId);
          // A failed fetch resets the channel to state 0, reports code 4 to the callback and
          // returns before anything is sent.
          if (!this.fetcher.getInformation(packageId, buffer, null, counter)) {
            channel = IccChannel.getInstance();
            channel.setState(0);
            
            if (this.callback != null) {
              this.callback.onFailure(4);
            }
            return;
          }
          // The fetched bytes are kept on the connection, so a later STREAM_PUSH sends them back
          // as clientCert.
          clientCert = buffer.toByteArray();
          connection.clientCert = clientCert;
          enterpriseId = counter.getValue();
        }
        
        parameters.put("clientCert", clientCert);
        parameters.put("enterpriseUserNumber", enterpriseId);
      }
      
      // sent authorize message
      if (this.authorizeRequested) {
        GTLog.log(16, "RequestSendTask", "run() should authorize\n");
        
        GTContainerCrypto crypto = new GTContainerCrypto();
        GTContainerCrypto oldCrypto = null;
        
        IccChannel.getInstance();
        // Any crypto already stored for packageId is moved to the previous map before it is
        // replaced, so each packageId keeps the current instance and at most one previous one.
        oldCrypto = IccChannel.getCryptoMap().get(packageId);
        if (oldCrypto != null) {
          IccChannel.getInstance();
          IccChannel.getPreviousCryptoMap().put(packageId, oldCrypto);
        }  
        
        IccChannel.getInstance();
        IccChannel.getCryptoMap().put(packageId, crypto);
        
        parameters.put("serverPublic", crypto.getPublicKey());
      }
    } 
    else if ("ACT_RESP".equals(this.requestType)) {
      GTLog.log(16, "RequestSendTask", "run() ACT_RESP\n");

      if (this.extras != null) {
        parameters.putAll(this.extras);
      }
    } 
    else if ("STREAM_PUSH".equals(this.requestType)) {
      GTLog.log(16, "RequestSendTask", "run() STREAM_PUSH\n");
      
      // Unlike the connect path, a missing connection is not created here.
      connection = IccChannel.findConnection(packageId);
      if (connection == null) {
        GTLog.log(16, "RequestSendTask", "run() STREAM_PUSH no connection object !!!\n");
        channel = IccChannel.getInstance();
        channel.setState(0);
        return;
      }
      
      // get (refresh) connection information
      if (this.fetcher == null) {
        channel = IccChannel.getInstance();
        channel.setState(0);
        return;
      }
      
      GTLog.log(16, "RequestSendTask", "run() STREAM_PUSH: getting information\n");
      buffer = new ByteArrayBuffer(1024);
      counter = new ByteCounter(enterpriseId);
      if (!this.fetcher.getInformation(packageId, buffer, null, counter)) {
        channel = IccChannel.getInstance();
        channel.setState(0);
        
        if (this.callback != null) {
          this.callback.onFailure(4);
        }
        return;
      }
      
      serverCert = buffer.toByteArray();
      connection.serverCert = serverCert;
      parameters.put("clientCert", connection.clientCert);
      parameters.put("serverCert", serverCert);
      
      // open socket if not yet ready
      if (connection.hasSocket()) {
        int port = connection.getPort();
        GTLog.log(16, 
        		"RequestSendTask",
        		new StringBuilder()
            .append("run(): returning port of previous created socket: ")
            .append(port)
            .append("\n")
            .toString());
        
        parameters.put("port", port);
        
      } else {
        if (connection.createServer()) {
          int port = connection.getPort();
          GTLog.log(16, 
          		"RequestSendTask",
          		new StringBuilder()
              .append("run(): created server for stream push on port: ")
              .append(port)
              .append("\n")
              .toString());
          parameters.put("port", port);
        } else {
          // No port key is added on failure, yet the request is still sent.
          GTLog.log(16, "RequestSendTask", "run(): failed to create server for stream push\n");
        }
      }
    }
    
    // Looked up again for every request type, so identity is set even when no branch above loaded
    // a connection.
    connection = IccChannel.getConnection(packageId, packageName);
    if (connection != null) {
      connection.setIdentity(packageId, packageName, packageId);
    }

    int result = this.sender.sendSideChannelData(
        packageId,
        packageName,
        this.destination,
        channelName,
        messageDataFlag,
        this.requestType,
        parameters);

    // 1 is the success code. Any other value resets state to 0 and is passed to onFailure
    // unchanged; for example, a result of 3 reaches onFailure(3).
    if (result == 1) {
      if ("CON_REQ".equals(this.requestType) || "ACT_REQ".equals(this.requestType)) {
        channel = IccChannel.getInstance();
        channel.setState(4);
      } else {
        channel = IccChannel.getInstance();
        channel.setState(0);
      }
    } else {
      channel = IccChannel.getInstance();
      channel.setState(0);
      if (this.callback != null) {
        this.callback.onFailure(result);
      }
    }
  }
}
