package com.solmetro.gt.e.delegation;

import android.os.Bundle;

import com.solmetro.gt.icc.ActivationParams;
import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.ClientListener;
import com.solmetro.gt.icc.IccServiceClientApi;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.messaging.InterDeviceManager;
import com.solmetro.gt.ndkproxy.icc.IccChannel;

/**
 * Thin client facade over the channel and InterDeviceManager captured at construction.
 */
public final class IccServiceClient implements IccServiceClientApi
{
    private IccChannel iccManager = null;
    private InterDeviceManager containerManager = null;
    
    /**
     * Sending a request message from ICC Client.
     */
    public final String sendRequest(String address, String serviceId,
            String version, String method, Bundle params,
            String[] attachments, ActivationParams.AuthCallback callback)
            throws ServicesException
    {

        //Let the ICCManager handle this interaction
        return iccManager.sendRequest(address, serviceId, version, method,
                params, attachments, callback);

    }

    /**
     * Method used by the ICC client to send a message across to the server.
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
     * Method used by ICC client to provide the necessary ClientListener implementation.
     */
    public final void applyConfig(ClientListener callback)
            throws AlreadySetException
    {

        //Set the callback ICCManager
        iccManager.setClientListener(callback);
        //Set the callback for the InterDeviceManager
        containerManager.setClientListener(callback);
    }
    
    /**
     * Built by IccController only after the channel exists. Both references stay fixed for the
     * object's life.
     */
    public IccServiceClient(IccChannel iccManager, InterDeviceManager containerManager)
    {
        this.iccManager = iccManager;
        this.containerManager = containerManager;    
    }
}
