package com.solmetro.gt.icc;

/**
 * Implemented by an app that activates other apps. It answers with
 * ActivationDelegationServerApi.sendActivationResponse, giving the requester as the response header.
 */
public interface ActivationServerListener {
    void onActivationRequest(String requester, String requestId, String requestData, String requestToken,
            String requestOwner, String requestScope, String requestOptions);
}
