/*
 * Sends activation delegation requests and sets, only once, the ActivationListener that receives
 * their responses.
 */
package com.solmetro.gt.icc;

public interface ActivationDelegationClientApi {
    void sendActivationRequest(String requestId, String requestData, String requestToken, String requestOwner,
            String requestScope, String requestOptions) throws ServicesException;

    void setResponseListener(ActivationListener listener) throws AlreadySetException;
}
