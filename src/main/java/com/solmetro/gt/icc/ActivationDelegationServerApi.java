/*
 * Answers activation requests with sendActivationResponse and sets, only once, the
 * ActivationServerListener that receives those requests.
 */
package com.solmetro.gt.icc;

public interface ActivationDelegationServerApi {
    void sendActivationResponse(String responseHeader, int result, String responseData, String activationToken)
            throws ServicesException;

    void setResponseListener(ActivationServerListener listener) throws AlreadySetException;
}
