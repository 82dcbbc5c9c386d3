/*
 * Passes a sub-container activation result on for the authorization of the named app.
 */
package com.solmetro.gt.icc;

import com.solmetro.gt.wearsupport.ActivationCallback.ActivationResult;

public interface ContainerAuthApi {
    void forwardAuth(String appName, ActivationResult result);
}
