package com.solmetro.gt.icc;

import android.os.Bundle;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implemented by an ICC service client: it supplies its connection information and file data, and
 * is told of responses and of what was sent.
 */
public interface ClientListener {
    boolean getInformation(String packageId, ByteArrayBuffer information, ByteArrayBuffer extra, ByteCounter number);

    void onMessageReceived(String source, Bundle data, String[] attachments, String requestId);

    boolean onFileDataReceived(byte[] data, int length, String path, boolean last);

    boolean readFileChunk(byte[] buffer, ByteCounter chunkSize, String file, ByteCounter fileLength, boolean first);

    void onMessageSent(String destination, String requestId, String[] attachments);

    void onSendError(String destination, int code, String message, String requestId);
}
