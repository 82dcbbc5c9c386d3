/*
 * Controls sub-containers: it sets, once each, the main-container and policy listeners, prompts
 * sub-container authorization for an app, sends policy updates and forwards activation results.
 */
package com.solmetro.gt.icc;

import com.solmetro.gt.wearsupport.ActivationCallback.ActivationResult;

public interface ContainerControlApi {
    void setSubContainerListener(MainContainer listener) throws AlreadySetException;

    void setPolicyListener(ContainerListener listener) throws AlreadySetException;

    void promptSubContainerAuth(String appName);

    void sendPolicyUpdate(String policy);

    void forwardAuth(String appName, ActivationResult result);
}
