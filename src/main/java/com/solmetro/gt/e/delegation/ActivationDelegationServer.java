/*
 * Passes activation responses and the server-side listener to an IccChannel supplied later through
 * setIccManager. Unlike the client, it keeps no queue: sendActivationResponse calls the channel
 * directly, so setIccManager has to have run first. The listener can be set once, and it reaches
 * the channel through whichever of setResponseListener and setIccManager runs second.
 */
package com.solmetro.gt.e.delegation;

import com.solmetro.gt.icc.ActivationDelegationServerApi;
import com.solmetro.gt.icc.ActivationServerListener;
import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccChannel;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.wear.ExceptionTrace;

public final class ActivationDelegationServer implements ActivationDelegationServerApi
{
    private IccChannel iccManager;

    private ActivationServerListener responseListener = null;

    private static final String logTag = ActivationDelegationServer.class.getSimpleName();

    public ActivationDelegationServer()
    {
        GTLog.log(16, logTag, "ActivationDelegationServerImpl() IN\n");
        GTLog.log(16, logTag, "ActivationDelegationServerImpl() OUT\n");
    }

    /**
     * Sends activation response to initiating client application.
     * 
     * @throws ServicesException 
     */
    public final void sendActivationResponse(
            String responseHeader, 
            int result,
            String responseData,
            String activationToken) throws ServicesException
    {
        GTLog.log(16, logTag, " sendActivationResponse() processing right away");
        
        try {
            // Call will throw exception on error.
            iccManager.sendActivationResponse(responseHeader, result, responseData, activationToken);
        } catch (ServicesException e)
        {
            GTLog.log(12, logTag, " sendActivationResponse() GTServicesException:");
            ExceptionTrace.traceException(e);
            // The exception is traced and rethrown, so the sender learns of a failed response
            // directly.
            throw e;
        }
    }

    public final void setResponseListener(ActivationServerListener listener) throws AlreadySetException
    {
        // A second call throws AlreadySetException, unless the first listener was null. A null
        // first listener leaves the field unset and allows another call.
        if(responseListener == null)
        {
            responseListener = listener;

            if (iccManager != null)
            {
                iccManager.setActivationServerListener(responseListener);
            }
        }
        else
        {
            throw new AlreadySetException();
        }
    }

    public synchronized final void setIccManager(IccChannel iccMgr)
    {
        GTLog.log(16, logTag, "setIccManager(" + iccMgr + ") IN\n");

        this.iccManager = iccMgr; 
        
        try
        {
            // Forwards the held listener, which is null if none has been set. An
            // AlreadySetException from the channel is logged rather than passed to the caller.
            iccManager.setActivationServerListener(this.responseListener);
        }
        catch(AlreadySetException ase_ex)
        {
            GTLog.log(12, logTag, "setIccManager() exception " + ase_ex.getMessage());

        }
        
        GTLog.log(16, logTag, "setIccManager() OUT\n");
            
    }
}
