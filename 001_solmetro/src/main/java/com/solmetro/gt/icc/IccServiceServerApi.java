package com.solmetro.gt.icc;

import android.os.Bundle;

public interface IccServiceServerApi {
    void sendResponse(String requestId, Bundle params, ActivationParams.AuthCallback callback, String[] attachments,
            String address) throws ServicesException;

    void sendMessage(String message) throws ServicesException;

    void applyConfig(ClientCallback callback) throws AlreadySetException;
}
