/*
 * Forwards a container's activation result for a named app to the InterDeviceManager it was built
 * with. It keeps no state of its own.
 */
package com.solmetro.gt.e.delegation;

import com.solmetro.gt.icc.ContainerAuthApi;
import com.solmetro.gt.messaging.InterDeviceManager;
import com.solmetro.gt.wearsupport.ActivationCallback.ActivationResult;

public class ContainerAuthDispatcher implements ContainerAuthApi
{

    private InterDeviceManager containerManager;

    private static final String logTag = ContainerAuthDispatcher.class.getSimpleName();

    /**
     * Package-private. The manager passed here is used for every forwarded result.
     */
    ContainerAuthDispatcher(InterDeviceManager containerManager)
    {
        this.containerManager = containerManager;
    }

    /**
     * methods for passing the container authorization to the container manager
     */
	@Override
	public final void forwardAuth(String appName,ActivationResult result) {
		containerManager.onUserValidationCodeResponse(appName, result);
	}

}
