/*
 * Client side of ICC services: it sends service requests with parameters and attachments, sends
 * plain messages to an address, and sets, once, the ClientListener that supplies data and receives
 * replies.
 */
package com.solmetro.gt.icc;

import android.os.Bundle;

public interface IccServiceClientApi {
    String sendRequest(String address, String serviceId, String version, String method, Bundle params,
            String[] attachments, ActivationParams.AuthCallback callback) throws ServicesException;

    void sendMessage(String address) throws ServicesException;

    void applyConfig(ClientListener callback) throws AlreadySetException;
}
