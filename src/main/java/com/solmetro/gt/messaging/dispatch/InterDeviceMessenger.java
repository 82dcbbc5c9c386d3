/*
 * Lazily created singleton that turns outbound requests and replies into JSON and queues a
 * SendDataTask for each one, and queues a ReceivedDataTask for each inbound bundle. Outbound and
 * inbound tasks run on two separate background HandlerThreads, and each thread is driven by a
 * RunnableDispatchHandler that runs the Runnable a message carries. The send and reply callbacks
 * are copied into every task when it is created, so they must be set before the sends or receives
 * they should serve. Results reach callers only through those callbacks, after these methods have
 * returned.
 */
package com.solmetro.gt.messaging.dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.messaging.InterDeviceConnection;
import com.solmetro.gt.messaging.TaskQueue;
import com.solmetro.gt.ndkproxy.icc.IccJsonCodec;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;

import org.json.JSONException;

public class InterDeviceMessenger
{
  private static final String TAG = InterDeviceMessenger.class.getSimpleName();

  private static InterDeviceMessenger instance;
  private Messenger txMessenger;
  private Messenger rxMessenger;
  private HandlerThread txThread;
  private HandlerThread rxThread;
  /**
   * Starts at 0 and is incremented before use, so the first generated id ends in 1.
   */
  private int requestCounter;
  SideChannelSignaller signaller;
  ClientListener sendCallback;
  ClientCallback replyCallback;

  private InterDeviceMessenger(SideChannelSignaller signaller)
  {
    this.txThread = new HandlerThread("InterDeviceDataTxThread", 
      Process.THREAD_PRIORITY_BACKGROUND);
    this.txThread.start();

    // getLooper blocks until the started thread has prepared its looper, so the handler is always
    // built with one.
    Looper txLooper = this.txThread.getLooper();

    this.txMessenger = new Messenger(new RunnableDispatchHandler(txLooper));

    this.rxThread = new HandlerThread("InterDeviceDataRxThread", 
      Process.THREAD_PRIORITY_BACKGROUND);
    this.rxThread.start();

    Looper rxLooper = this.rxThread.getLooper();

    this.rxMessenger = new Messenger(new RunnableDispatchHandler(rxLooper));

    this.signaller = signaller;
  }

  /**
   * Only the first call's signaller is kept. Later calls return the existing instance and ignore
   * the argument.
   */
  public static InterDeviceMessenger getInstance(SideChannelSignaller signaller)
  {
    if (instance == null) {
      instance = new InterDeviceMessenger(signaller);
    }
    
    return instance;
  }

  public final void setSendCallback(ClientListener callback) {
    this.sendCallback = callback;
  }

  public final void setReplyCallback(ClientCallback replyCallBack) {
    this.replyCallback = replyCallBack;
  }

  /**
   * Replaces the parameter with a composite id. For example, requestId "req", address "dev1" and a
   * counter at 0 give "req_dev1_1", and the next call gives "req_dev1_2".
   */
  public final String createRequestId(String requestId, String destinationAddress) {
    requestId = String.format("%s_%s_%d", requestId, destinationAddress, nextRequestId());
    GTLog.log(16, TAG, "sendRequestTo requestID: " + requestId);
    return requestId;
  }

  private int nextRequestId()
  {
    this.requestCounter += 1;
    return this.requestCounter;
  }

  /**
   * Synchronized on the messenger. It returns the id it was given as soon as the task is queued,
   * before anything is sent. A null bundle or a missing GDBundlePayLoad entry builds the request
   * with a null payload, and a JSON failure surfaces as SERVICES_INVALID_PARAMS.
   */
  public final synchronized String sendRequestTo(InterDeviceConnection store, String requestId, String destinationAddress, String svc, String op, String command, Bundle bundle, String[] bigFiles) throws ServicesException {
    Object payload = null;
    String jsonString = null;
    if (bundle != null) {
      payload = bundle.get("GDBundlePayLoad");
    }
    try {
      jsonString = IccJsonCodec.buildRequest(requestId, svc, op, 
        command, payload);
    } catch (JSONException jsonException) {
      GTLog.log(12, TAG, 
        "sendRequestTo() caught JSON exception" + jsonException.getMessage() + "\n");
      throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
    }
    GTLog.log(16, TAG, "sendRequestTo jsonString: " + jsonString);

    // The final true makes the task read file chunks through, and report to, the send callback.
    // replyTo passes false to use the reply callback.
    SendDataTask sendDataTask = new SendDataTask(destinationAddress, "SUB_DATA", requestId, jsonString, bigFiles, this.signaller, this.sendCallback, this.replyCallback, store, true);

    TaskQueue.queueTask(this.txMessenger, sendDataTask);

    return requestId;
  }

  /**
   * Builds a result message for an earlier request id and queues it on the same transmit thread;
   * unlike sendRequestTo it is not synchronized and returns nothing.
   */
  public final void replyTo(InterDeviceConnection store, String destinationAddress, Bundle bundle, String[] bigFiles, String requestID) throws ServicesException {
    GTLog.log(16, TAG, "replyTo requestID: " + requestID);

    Object payload = null;
    String jsonString = null;
    if (bundle != null) {
      payload = bundle.get("GDBundlePayLoad");
    }
    try {
      jsonString = IccJsonCodec.buildResult(requestID, payload);
    } catch (JSONException jsonException) {
      GTLog.log(12, TAG, 
        "replyTo() caught JSON exception" + jsonException.getMessage() + "\n");
      throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
    }
    GTLog.log(16, TAG, "replyTo jsonString: " + jsonString);

    SendDataTask sendDataTask = new SendDataTask(destinationAddress, "SUB_DATA", requestID, jsonString, bigFiles, this.signaller, this.sendCallback, this.replyCallback, store, false);

    TaskQueue.queueTask(this.txMessenger, sendDataTask);
  }

  /**
   * Only queues the work; decoding, decryption and dispatch happen later in ReceivedDataTask on
   * the receive thread.
   */
  public final void sendInboundData(InterDeviceConnection store, String requestId, String destinationAddress, String base64DataObject, int sendBundleFlags, String filename)
  {
    ReceivedDataTask dataTask = new ReceivedDataTask(requestId, 
      "SUB_DATA", destinationAddress, base64DataObject, sendBundleFlags, 
      filename, this.replyCallback, this.sendCallback, store);

    TaskQueue.queueTask(this.rxMessenger, dataTask);
  }

  static final class RunnableDispatchHandler extends Handler
  {
    public RunnableDispatchHandler(Looper looper)
    {
      super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
      GTLog.log(16, InterDeviceMessenger.TAG, 
        " handleMessage: " + msg + "\n");
      // Messages without a Runnable in obj are ignored, and a task runs to completion on this
      // looper before the next message is handled.
      if ((msg.obj == null) || (!(msg.obj instanceof Runnable))) {
        return;
      }

      Runnable task = (Runnable)msg.obj;

      task.run();
    }
  }
}
