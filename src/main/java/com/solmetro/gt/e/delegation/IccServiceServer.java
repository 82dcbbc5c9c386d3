package com.solmetro.gt.e.delegation;

import android.os.Bundle;

import com.solmetro.gt.icc.ActivationParams;
import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.ClientCallback;
import com.solmetro.gt.icc.IccServiceServerApi;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.messaging.InterDeviceManager;
import com.solmetro.gt.ndkproxy.icc.IccChannel;

/**
 * Thin server facade over the channel and InterDeviceManager captured at construction.
 */
public final class IccServiceServer implements IccServiceServerApi
{
    private IccChannel iccManager = null;
    private InterDeviceManager containerManager = null;

    /**
     * Built by IccController only after the channel exists. Both references stay fixed for the
     * object's life.
     */
    public IccServiceServer(IccChannel iccManager, InterDeviceManager containerManager)
    {
        this.iccManager = iccManager;
        this.containerManager = containerManager;
    }

    /**
     * Sending a response message from ICC Server.
     */
    public final void sendResponse(String address, Bundle params,
            ActivationParams.AuthCallback callback, String[] attachments, String requestId) throws ServicesException
    {
        // Call the ICC Manager to handle this interaction
        iccManager.sendResponse(address,
                params, callback, attachments, requestId);
    }

    /**
     * Sending a message to the client.
     */
    public final void sendMessage(String address) throws ServicesException
    {
        // Uses the IccChannel singleton rather than the captured channel reference.
        IccChannel iccImpl = IccChannel.instance();
        // This will throw a Services Exception if an error has occured. If an
        // error has occurred then it will be
        // propagated back to the caller
        iccImpl.sendMessage(address);

    }

    /**
     * Provides the implementation of container callbacks.
     */
    public final void applyConfig(ClientCallback callback)
            throws AlreadySetException
    {
        // Call the ICC manager and the InterDeviceManager for setting the Callback.
        iccManager.setClientCallback(callback);
        // Reached only if the channel accepted the callback. If the channel throws
        // AlreadySetException, InterDeviceManager is left unchanged.
        containerManager.setStatusListener(callback);
    }
}
