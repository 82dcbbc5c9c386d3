package com.solmetro.gt.icc;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implemented by an app that provides auth delegation.
 */
public interface AuthServerListener {
    /** Appends the auth key for the requesting app to the buffer; false refuses the request. */
    boolean retrieveAuthKey(String source, ByteArrayBuffer authKey);
}
