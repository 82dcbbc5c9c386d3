/*
 * Holds one inbound message between its parameters bundle and the bundle that completes it,
 * together with its kind, a session key and a header map whose values become the recipients list.
 */
package com.solmetro.gt.messaging.dispatch;

import java.util.Collection;
import java.util.HashMap;

public final class ReceivedMessage
{
  private String sessionKey;
  private IccMessage.MessageKind kind;
  private HashMap<String, String> headers = new HashMap();

  private IccMessage.ParsedParams parsedParams; 

  /**
   * Derives the kind here, so params must be non-null. A parsed error code gives EError, an empty
   * source address gives EResponse, and anything else gives ERequest.
   */
  public final void setParsedParams(IccMessage.ParsedParams params) {
    this.parsedParams = params;
    if (this.parsedParams.errorCode.getValue() != Integer.MIN_VALUE) {
      this.kind = IccMessage.MessageKind.EError;
    }
    else {
      this.kind = (this.parsedParams.sourceAddress.isEmpty() ? IccMessage.MessageKind.EResponse : 
        IccMessage.MessageKind.ERequest);
    }
  }

  public final IccMessage.ParsedParams getParsedParams() {
    return this.parsedParams;
  }

  public final void setSessionKey(String key) {
    this.sessionKey = key;
  }

  public final void putHeader(String headerName, String headerValue) {
    this.headers.put(headerName, headerValue);
  }

  public final String getHeader(String headerName) {
    return this.headers.get(headerName);
  }

  public final Collection<String> getHeaderValues() {
    return this.headers.values();
  }

  public final IccMessage.MessageKind getKind() {
    return this.kind;
  }
}
