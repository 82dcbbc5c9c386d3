/*
 * Handles one inbound SUB_DATA bundle on the receive thread. It base64-decodes the body and
 * decrypts it through InterDeviceConnection, then reads the flag word to treat the result as JSON
 * parameters or as a file chunk. A parameters bundle that does not finish the message is kept as
 * the connection's current rx message, and the bundle carrying flag 8 then dispatches either its
 * own parameters or that stored message. Requests go to the reply callback and responses and
 * errors to the send callback, and file chunks are routed the same way by the stored message's
 * kind.
 */
package com.solmetro.gt.messaging.dispatch;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.messaging.InterDeviceConnection;
import com.solmetro.gt.ndkproxy.icc.IccJsonCodec;
import com.solmetro.gt.ndkproxy.icc.IccMessageUtil;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.wearsupport.WearAddressUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;

public final class ReceivedDataTask implements Runnable
{
  private static final String TAG = ReceivedDataTask.class.getSimpleName();
  private InterDeviceConnection messageStore;
  private String requestId;
  private ClientCallback replyCallback;
  private ClientListener sendCallback;
  private String command;
  private String sourceAddress;
  private int flags;
  private String fileName;
  private String encodedData;

  public ReceivedDataTask(String requestId, String command, String sourceAddress, String encodedData, int flags, String filename, ClientCallback replyCallback, ClientListener sendCallback, InterDeviceConnection store)
  {
    this.requestId = requestId;
    this.command = command;
    this.sourceAddress = sourceAddress;
    this.encodedData = encodedData;
    this.flags = flags;
    this.fileName = filename;
    this.replyCallback = replyCallback;
    this.sendCallback = sendCallback;
    this.messageStore = store;
  }

  public final void run() {
    GTLog.log(16, TAG, " Receive ICC Data \n");

    // Anything other than SUB_DATA is reported through onError before any decoding.
    if (!"SUB_DATA".equals(this.command)) {
      GTLog.log(16, TAG, " Error - Non Data Command Received");
      if (this.replyCallback != null)
      {
        this.replyCallback.onError(" Error - Non Data Command Received");
      }
      return;
    }

    byte[] decodedData = Base64.decode(this.encodedData, Base64.DEFAULT);

    byte[] decryptedData = this.messageStore.decryptReceivedData(decodedData);

    IccMessage.ParsedParams params = null;

    // Bit 1 set means the body is the JSON parameters; SendDataTask sets it only on the first
    // bundle of a message.
    boolean isParamsObject = (this.flags & 0x1) == 1;
    if (isParamsObject)
    {
      params = parseParams(decryptedData);

      if (params == null) {
        GTLog.log(16, TAG, " Error - Parameters couldn't be parsed");
        if (this.replyCallback != null)
        {
          this.replyCallback.onError(" Error - Parameters couldn't be parsed");
        }
        return;
      }
    }
    else {
      // A chunk needs a stored current rx message, which the earlier parameters bundle supplies,
      // because that message's kind picks the callback.
      sendFileData(decryptedData, this.flags);
    }

    // Bit 8 marks the last bundle. A message without files arrives as one bundle with flags 9 and
    // is dispatched at once. With one file it arrives as flags 1, then 2 for each chunk, then 14
    // on the final chunk, which dispatches the stored message with params null.
    boolean readyForDispatch = (this.flags & 0x8) == 8;
    if (readyForDispatch) {
      sendReceivedMessage(params);
    } else if (params != null) {
      ReceivedMessage received = new ReceivedMessage();
      received.setParsedParams(params);
      received.setSessionKey(this.sourceAddress);
      this.messageStore.setCurrentRxMessage(received);
    }
  }

  /**
   * Returns null if the bytes can't be decoded as UTF-8 or the JSON can't be parsed; otherwise the
   * parser has filled the preallocated buffers.
   */
  private static IccMessage.ParsedParams parseParams(byte[] data)
  {
    GTLog.log(16, TAG, "processparams");
    IccMessage.ParsedParams parsedParams = new IccMessage.ParsedParams();
    String dataStr = null;
    try {
      dataStr = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
    try {
      IccJsonCodec.parseMessageObject(dataStr, parsedParams.sourceAddress, parsedParams.requestId, parsedParams.serviceName, parsedParams.errorText, parsedParams.operation, parsedParams.payloadObjects, parsedParams.errorCode);
    }
    catch (JSONException jsonException) {
      GTLog.log(12, TAG, 
        "onReceiveMessage() caught JSONException in parsing: " + jsonException.getMessage() + "\n");
      return null;
    }
    return parsedParams;
  }

  private void sendReceivedMessage(IccMessage.ParsedParams params)
  {
    GTLog.log(16, TAG, " sendReceivedMessage\n");

    // Recipients come only from a stored message's header values, so a message dispatched in a
    // single bundle gets null.
    String[] recipients = null;
    IccMessage.MessageKind kind;
    // Takes the parameters and kind from the stored message, then clears it so the next message
    // starts from an empty slot.
    if (params == null) {
      ReceivedMessage collectedMessage = this.messageStore.getCurrentRxMessage();

      params = collectedMessage.getParsedParams();

      Object[] array = collectedMessage.getHeaderValues().toArray();
      recipients = Arrays.copyOf(array, array.length, String[].class);

      kind = collectedMessage.getKind();

      this.messageStore.setCurrentRxMessage(null);
    } else if (params.errorCode.getValue() != Integer.MIN_VALUE)
    {
      kind = IccMessage.MessageKind.EError;
    }
    else {
      kind = params.sourceAddress.isEmpty() ? IccMessage.MessageKind.EResponse : IccMessage.MessageKind.ERequest;
    }

    // Errors always go to the send callback, with type, text and code in the bundle and a payload
    // only when one is found.
    if (kind == IccMessage.MessageKind.EError) {
      Bundle errorBundle = new Bundle();
      Serializable objectPayload = IccMessageUtil.extractSerializable(params.payloadObjects);

      Integer errorCodeInt = new Integer(params.errorCode.getValue());
      errorBundle.putString("GDServicesBundleTypeKey", 
        "GDBundleTypeError");

      errorBundle.putString("GDServicesErrorMessageKey", 
        params.errorText.toString());
      errorBundle.putSerializable("GDBundleErrorCode", errorCodeInt);

      if (objectPayload != null) {
        errorBundle.putSerializable("GDBundlePayLoad", objectPayload);
      }

      this.sendCallback.onMessageReceived(this.requestId, errorBundle, recipients, params.requestId.toString());

      return;
    }

    // Stays null when no serializable payload is found, and the callback then receives a null
    // bundle.
    Bundle dataBundle = null;
    Serializable objectPayload = IccMessageUtil.extractSerializable(params.payloadObjects);
    if (objectPayload != null) {
      dataBundle = new Bundle();
      dataBundle.putString("GDServicesBundleTypeKey", 
        "GDBundleTypeObject");

      dataBundle.putSerializable("GDBundlePayLoad", objectPayload);
    }

    if (kind == IccMessage.MessageKind.ERequest) {
      this.replyCallback.onRequestReceived(this.requestId, params.sourceAddress.toString(), params.serviceName.toString(), params.operation
        .toString(), dataBundle, recipients, params.requestId
        .toString());
    }
    else
      this.sendCallback.onMessageReceived(this.requestId, dataBundle, recipients, params.requestId.toString());
  }

  private void sendFileData(byte[] decryptedData, int flags)
  {
    GTLog.log(16, TAG, " sendReceivedFileData");

    // Bit 4 marks a file's last chunk: flags 6 and 14 set it, and flags 2 does not.
    boolean isFinalBlock = (flags & 0x4) == 4;

    String fullPath = resolveFilePath(this.fileName);

    // ERequest chunks go to the reply callback; EResponse and EError chunks go to the send
    // callback.
    IccMessage.MessageKind kind = this.messageStore.getCurrentRxMessage().getKind();
    
    boolean result;
    if (kind == IccMessage.MessageKind.ERequest) {
      result = this.replyCallback.onFileDataReceived(decryptedData, decryptedData.length, fullPath, isFinalBlock);
    }
    else
    {
      result = this.sendCallback.onFileDataReceived(decryptedData, decryptedData.length, fullPath, isFinalBlock);
    }GTLog.log(16, TAG, 
      " sendReceivedFileData final block = " + isFinalBlock + " ok = " + result);
  }

  /**
   * The first chunk of an attachment creates the path and stores it on the current rx message, so
   * later chunks with the same name reuse it. The path is Inbox/, then a folder named from the
   * request id, then a yyyy-MM-dd-HH-mm-ss-SSS timestamp, then the relative name.
   */
  private String resolveFilePath(String attachmentFilename)
  {
    String fullPath = this.messageStore.getCurrentRxMessageFileAttachment(attachmentFilename);

    if (fullPath != null) {
      return fullPath;
    }

    SimpleDateFormat dateTemplate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    String resultDate = dateTemplate.format(Calendar.getInstance().getTime());

    String idDir = WearAddressUtil.toFolderName(this.requestId);

    fullPath = "Inbox/" + idDir + "/" + resultDate + 
      "/" + toRelativePath(attachmentFilename);

    this.messageStore.setCurrentRxMessageFileAttachment(attachmentFilename, fullPath);

    return fullPath;
  }

  /**
   * Splits on slash or backslash and drops empty, . and .. segments. For example,
   * "..\docs/./x.pdf" becomes "docs/x.pdf", and a name made only of such segments becomes an empty
   * string.
   */
  private static String toRelativePath(String attachmentFilename)
  {
    if (attachmentFilename == null) {
      return null;
    }
    StringBuilder relative = new StringBuilder();
    for (String segment : attachmentFilename.split("[/\\\\]")) {
      if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
        continue;
      }
      if (relative.length() > 0) {
        relative.append('/');
      }
      relative.append(segment);
    }
    return relative.toString();
  }
}
