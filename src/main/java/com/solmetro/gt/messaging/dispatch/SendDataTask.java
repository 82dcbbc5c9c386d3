/*
 * Sends one SUB_DATA message to one destination as a series of side-channel bundles: first the
 * encrypted, base64-encoded JSON payload, then each attached file in chunks read through a client
 * callback into an 8192-byte buffer. The flag word in GDWear_message_type tells ReceivedDataTask
 * whether a bundle holds parameters or a chunk, ends a file, or ends the message. The header
 * bundle built first is reused for every chunk, with its body, filename and type replaced. The
 * first failing step stops the run, and each return path ends with one call to notifySuccess or
 * notifyError on the callback that useSendCallback selects.
 */
package com.solmetro.gt.messaging.dispatch;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.icc.ByteCounter;
import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.messaging.InterDeviceConnection;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;

public final class SendDataTask implements Runnable
{
  private static final String TAG = SendDataTask.class.getSimpleName();
  private SideChannelSignaller signaller;
  private InterDeviceConnection messageStore;
  private String command;
  private String requestId;
  private String destinationAddress;
  private String payload;
  /**
   * Written into each new header as GDWear_data_sequence_id and then incremented, starting from 0.
   */
  private int sequence;
  private String[] files;
  private ClientListener sendCallback;
  private ClientCallback replyCallback;
  boolean useSendCallback;

  public SendDataTask(String destinationAddress, String command, String requestId, String payload, String[] files, SideChannelSignaller signaller, ClientListener sendCallback, ClientCallback replyCallback, InterDeviceConnection store, boolean useSend)
  {
    this.destinationAddress = destinationAddress;
    this.signaller = signaller;
    this.command = command;
    this.payload = payload;
    this.requestId = requestId;
    this.files = files;
    this.sendCallback = sendCallback;
    this.replyCallback = replyCallback;
    this.messageStore = store;
    this.sequence = 0;
    this.useSendCallback = useSend;
  }

  public final void run() {
    GTLog.log(16, TAG, " Send ICC Data \n");
    int errorValue;
    if (!"SUB_DATA".equals(this.command)) {
      GTLog.log(16, TAG, " Error - Non Data Command Received");
      notifyError(" Error - Non Data Command Received");
      return;
    }

    Bundle params = buildHeaderBundle();

    // String.getBytes() uses the platform default charset, which is UTF-8 on Android and matches
    // the receiver's UTF-8 decode.
    byte[] encryptedData = this.messageStore.encryptDataToSend(this.payload.getBytes());

    if ((encryptedData == null) || (encryptedData.length == 0)) {
      GTLog.log(12, TAG, 
        " Error - No Encrypted Data to Send");
      notifyError(" Error - No Encrypted Data to Send");
      return;
    }

    // Flag 1 marks the parameters bundle. Adding 8 when there are no files makes it the last
    // bundle as well, giving 9.
    int sendBundleFlags = 1;

    if ((this.files == null) || (this.files.length == 0)) {
      GTLog.log(16, TAG, 
        " No File Attachements to send. Just Parameters \n");
      sendBundleFlags |= 8;
    }

    String encodedData = Base64.encodeToString(encryptedData, Base64.DEFAULT);

    params.putString("GDWear_data_body", encodedData);
    params.putInt("GDWear_message_type", sendBundleFlags);

    errorValue = this.signaller.sendSideChannelBundle(this.destinationAddress, this.command, params);

    if (errorValue != 1) {
      notifyError(
        " Error - Send Data Failed with error = " + errorValue);
      return;
    }

    boolean isParams = (sendBundleFlags & 0x8) == 8;

    // Only a message without files ends after the first bundle.
    if (isParams) {
      notifySuccess();
      return;
    }

    for (int i = 0; i < this.files.length; i++) {
      GTLog.log(16, TAG, " Number Files to send = " + this.files.length);
      String filename = this.files[i];

      boolean lastFile = i == this.files.length - 1;

      boolean fileNotComplete = true;

      // chunkSize is read back as the number of bytes placed in chunkBuffer, and dataLen is read
      // back on the first chunk as the file's total length.
      ByteCounter chunkSize = new ByteCounter(8192);

      ByteCounter dataLen = new ByteCounter(0);

      int totalLen = 0;
      int alreadySent = 0;
      byte[] chunkBuffer = new byte[8192];
      while (fileNotComplete) {
        // advances the sequence counter; the chunk is sent with the first bundle
        buildHeaderBundle();

        boolean ok = false;
        if (this.useSendCallback) {
          ok = this.sendCallback.readFileChunk(chunkBuffer, chunkSize, filename, 
            dataLen, true);
        } else {
          ok = this.replyCallback.readFileChunk(chunkBuffer, chunkSize, filename, 
            dataLen, true);
        }
        if (!ok) {
          notifyError(
            " Error - Requesting File Data Failed with error = " + ok);
          return;
        }

        // The total is taken once per file; if it reads as 0, it is read again on the next chunk.
        if (totalLen == 0) {
          totalLen = dataLen.getValue();
        }

        alreadySent += chunkSize.getValue();

        byte[] encryptedChunk = null;
        // A short chunk is copied to an exact-length array so that bytes left over from an
        // earlier, fuller chunk aren't encrypted. A 20000-byte file reads 8192, 8192 and then 3616
        // bytes, and only the last chunk is copied.
        if (chunkSize.getValue() == 8192) {
          encryptedChunk = this.messageStore.encryptDataToSend(chunkBuffer);
        } else {
          byte[] tempBuff = new byte[chunkSize.getValue()];
          System.arraycopy(chunkBuffer, 0, tempBuff, 0, chunkSize.getValue());
          encryptedChunk = this.messageStore.encryptDataToSend(tempBuff);
        }

        if ((encryptedChunk == null) || (encryptedChunk.length == 0)) {
          GTLog.log(12, TAG, 
            " Error - No Encrypted Data to Send");
          notifyError("Error - No Encrypted Data to Send");
          return;
        }

        encodedData = Base64.encodeToString(encryptedChunk, Base64.DEFAULT);

        params.putString("GDWear_data_body", encodedData);

        params.putString("GDWear_data_filename", filename);

        // Picks the flag word by position: 2 for a chunk mid-file, 6 for a file's last chunk, and
        // 14 for the last chunk of the last file. The 20000-byte file above, sent alone, goes out
        // as 2, 2, 14.
        lastFile = alreadySent >= totalLen;
        if (!lastFile) {
          sendBundleFlags = 2;
        }
        else {
          fileNotComplete = false;
          sendBundleFlags = 6;
          lastFile = i == this.files.length - 1;
          if (lastFile) {
            sendBundleFlags |= 8;
          }
        }
        params.putInt("GDWear_message_type", sendBundleFlags);

        errorValue = this.signaller.sendSideChannelBundle(this.destinationAddress, this.command, params);

        if (errorValue != 1) {
          notifyError(
            " Error - Send Data Failed with error = " + errorValue);
          return;
        }
      }
    }

    notifySuccess();
  }

  private Bundle buildHeaderBundle()
  {
    Bundle header = new Bundle();

    long timeStampValue = System.currentTimeMillis();
    header.putLong("timestampKey", timeStampValue);

    header.putString("GDWear_data_request_id", this.requestId);

    header.putString("GDWEAR_destination_addr", this.destinationAddress);

    header.putInt("GDWear_data_sequence_id", this.sequence);

    this.sequence += 1;

    return header;
  }

  private void notifySuccess()
  {
    GTLog.log(16, TAG, " Message Sent Success. Informing Client");

    if (this.useSendCallback) {
      this.sendCallback.onMessageSent(this.destinationAddress, this.requestId, this.files);
    }
    else
      this.replyCallback.onMessageSent(this.destinationAddress, this.requestId, this.files);
  }

  /**
   * The send callback gets code 500 with the message and the request id; the reply callback gets
   * only the message.
   */
  private void notifyError(String errorMessage)
  {
    GTLog.log(16, TAG, 
      " Message Sent Error. Error = " + errorMessage);

    if (this.useSendCallback) {
      this.sendCallback.onSendError(this.destinationAddress, 500, errorMessage, this.requestId);
    } else
      this.replyCallback.onError(errorMessage);
  }
}
