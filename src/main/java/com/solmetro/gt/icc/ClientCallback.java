package com.solmetro.gt.icc;

import android.os.Bundle;

/**
 * Implemented by an ICC service server: it is told of requests and supplies the file data of its
 * responses.
 */
public interface ClientCallback {
    void onRequestReceived(String source, String serviceId, String version, String method, Bundle params,
            String[] attachments, String requestId);

    boolean onFileDataReceived(byte[] data, int length, String path, boolean last);

    boolean readFileChunk(byte[] buffer, ByteCounter chunkSize, String file, ByteCounter fileLength, boolean first);

    void onMessageSent(String destination, String requestId, String[] attachments);

    void onError(String message);
}
