/*
 * Holds activation requests made before an IccChannel exists and forwards them once setIccManager
 * supplies one. sendActivationRequest either calls the channel directly or appends a
 * QueuedActivationRequest. setIccManager stores the channel, hands it the held response listener
 * and drains the queue oldest first, reporting each failed send to that listener. Queueing and
 * draining both run under the object lock, so a request cannot be queued while a drain is in
 * progress.
 */
package com.solmetro.gt.e.delegation;

import com.solmetro.gt.icc.ActivationListener;
import com.solmetro.gt.icc.ActivationDelegationClientApi;
import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccChannel;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.wear.ExceptionTrace;

import java.util.LinkedList;

public final class ActivationDelegationClient implements ActivationDelegationClientApi
{
    /**
     * Oldest request sits at the head. The list is filled only while iccManager is null and is
     * emptied by setIccManager.
     */
    private LinkedList<QueuedActivationRequest> pendingRequests = null;
    private IccChannel iccManager = null;   // Late

    private ActivationListener responseListener = null;

    private static final String logTag = ActivationDelegationClient.class.getSimpleName();

    public ActivationDelegationClient()
    {
        GTLog.log(16, logTag, "ActivationDelegationClientImpl() IN\n");
        pendingRequests = new LinkedList<QueuedActivationRequest>();
        GTLog.log(16, logTag, "ActivationDelegationClientImpl() OUT\n");
    }
    
    /**
     * Initiates activation request procedure. The request is queued until
     * the ICC manager is set.
     * 
     * @throws ServicesException
     */
    public synchronized final void sendActivationRequest(
            String requestId, 
            String requestData, 
            String requestToken ,
            String requestOwner, 
            String requestScope, 
            String requestOptions) throws ServicesException
    {
        GTLog.log(16, logTag, "sendActivationRequest( " + requestId + " ) IN\n");

        
        // With a channel present, the request goes straight through. A ServicesException is logged
        // and rethrown to the caller, and nothing is queued in that case.
        if (iccManager != null)
        {
            GTLog.log(16, logTag, " sendActivationRequest() processing right away");
            
            try {
                // Call will throw exception on error.
                iccManager.sendActivationRequest(requestId, requestData, requestToken, requestOwner, requestScope, requestOptions);
            } 
            catch (ServicesException e)
            {
                GTLog.log(12, logTag, " sendActivationRequest() GTServicesException:");
                ExceptionTrace.traceException(e);
                throw e;
            }
        }
        else
        {
            GTLog.log(16, logTag, " sendActivationRequest() saving for later processing");
            // Without a channel the call returns normally. Any failure shows up later, and only
            // through the listener callback in setIccManager.
            QueuedActivationRequest request = new QueuedActivationRequest(requestId, requestData, requestToken, requestOwner, requestScope, requestOptions);
            pendingRequests.add(request);
        }

        GTLog.log(16, logTag, "sendActivationRequest() OUT");
    
    }

    public final void setResponseListener(ActivationListener listener) throws AlreadySetException
    {
        // Only the first call takes effect, and a later call throws AlreadySetException. The
        // exception is a first call with null, which leaves the field null and accepts another
        // call. If no channel exists yet, setIccManager passes the listener on later.
        if(responseListener == null)
        {
            responseListener = listener;

            if (iccManager != null)
            {
                iccManager.setActivationListener(responseListener);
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
            // Passes the listener held at this point, which is null if setResponseListener has not
            // run. An AlreadySetException from the channel is only logged, so the queued requests
            // are still sent.
            iccManager.setActivationListener(responseListener);
        }
        catch(AlreadySetException ase_ex)
        {
            GTLog.log(12, logTag, " setIccManager() exception " + ase_ex.getMessage());
        }
        
        // Process queued requests
        while(!pendingRequests.isEmpty())
        {
            QueuedActivationRequest request = pendingRequests.remove();
            GTLog.log(16, logTag, " setIccManager() processing queued act req: " + request.requestId);
            try
            {
                // Each queued request is tried once. It was already removed from the queue, so a
                // failure neither stops the loop nor leads to a retry.
                iccManager.sendActivationRequest(request.requestId, request.requestData, request.requestToken, request.requestOwner, request.requestScope, request.requestOptions);
            }catch (ServicesException e)
            {
                GTLog.log(12, logTag, "setIccManager() Exception: " + e.getMessage() + "\n");

                if(responseListener != null)
                {
                    // The failure reaches the listener as result 0, two nulls, the request id and
                    // false. With no listener set, the failure is only logged.
                    responseListener.onActivationResponse(0, null, null, request.requestId, false);
                }
            }
        }
        
        GTLog.log(16, logTag, "setIccManager() OUT\n");
            
    }
    
    private final class QueuedActivationRequest
    {
        public String requestId = null;
        public String requestData = null;
        public String requestToken = null;
        public String requestOwner = null;
        public String requestScope = null;
        public String requestOptions = null;

        public QueuedActivationRequest(
                String requestId, 
                String requestData, 
                String requestToken ,
                String requestOwner, 
                String requestScope, 
                String requestOptions)
        {
            this.requestId = requestId;
            this.requestData = requestData;
            this.requestToken = requestToken;
            this.requestOwner = requestOwner;
            this.requestScope = requestScope;
            this.requestOptions = requestOptions;
        }
    }
}
