/*
 * Server side of ICC services: it answers a request by its request id with parameters and
 * attachments, sends plain messages, and sets, once, the ClientCallback.
 */
package com.solmetro.gt.icc;

import android.os.Bundle;

public interface IccServiceServerApi {
    void sendResponse(String address, Bundle params, ActivationParams.AuthCallback callback, String[] attachments,
            String requestId) throws ServicesException;

    void sendMessage(String address) throws ServicesException;

    void applyConfig(ClientCallback callback) throws AlreadySetException;
}
