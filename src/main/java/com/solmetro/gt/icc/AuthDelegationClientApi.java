/*
 * Sends an auth delegation request and sets, only once, its AuthDelegateListener.
 */
package com.solmetro.gt.icc;

public interface AuthDelegationClientApi {
    void sendAuthRequest(String authDependencies) throws ServicesException;

    void setAuthListener(AuthDelegateListener listener) throws AlreadySetException;
}
