/*
 * Sets, only once, the AuthServerListener that supplies auth keys to requesting apps.
 */
package com.solmetro.gt.icc;

public interface AuthDelegationServerApi {
    void setAuthListener(AuthServerListener listener) throws AlreadySetException;
}
