/*
 * Defines the three message kinds and ParsedParams, the mutable holder whose buffers the JSON
 * parser fills in place.
 */
package com.solmetro.gt.messaging.dispatch;

import android.os.Bundle;

import com.solmetro.gt.icc.ActivationParams;
import com.solmetro.gt.icc.ByteCounter;

import java.util.ArrayList;

import org.apache.http.util.CharArrayBuffer;

public final class IccMessage
{
  public static enum MessageKind
  {
    ERequest, 
    EResponse, 
    EError;
  }

  public static final class ParsedParams {
    public String commandName;
    public ArrayList<Object> payloadObjects;
    public CharArrayBuffer requestId;
    public String[] recipients;
    public CharArrayBuffer sourceAddress;
    public CharArrayBuffer serviceName;
    public CharArrayBuffer errorText;
    public CharArrayBuffer operation;
    public ByteCounter errorCode;
    public ActivationParams.AuthCallback payloadHeader;
    public Bundle bundle;

    /**
     * Buffers start with capacities of 32 characters, or 256 for error text; recipients,
     * payloadHeader and bundle stay null.
     */
    public ParsedParams() { this.requestId = new CharArrayBuffer(32);
      this.sourceAddress = new CharArrayBuffer(32);
      // Integer.MIN_VALUE means no error code was parsed; any other value makes the message an
      // EError in ReceivedMessage and ReceivedDataTask.
      this.errorCode = new ByteCounter(Integer.MIN_VALUE);
      this.payloadObjects = new ArrayList(1);
      this.serviceName = new CharArrayBuffer(32);
      this.operation = new CharArrayBuffer(32);
      this.errorText = new CharArrayBuffer(256);
    }
  }
}
