package com.solmetro.gt.icc;

/**
 * Told the outcome of an auth delegation request: the auth key on success, else a code and message.
 */
public interface AuthDelegateListener {
    void onAuthResult(byte[] authKey, String requestId, boolean success, int code, String message);

    /** The request could not be sent; the code is the sender's. */
    void onFailure(int code);
}
