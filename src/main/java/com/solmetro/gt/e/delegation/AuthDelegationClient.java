/*
 * Queues authentication requests until an IccChannel arrives, then forwards them the same way the
 * activation client does, with each request reduced to one dependency string. Requests and the
 * channel share the object lock, so queueing and draining do not interleave. The auth listener is
 * set once. setAuthListener passes it on when a channel exists, and setIccManager passes it in any
 * case.
 */
package com.solmetro.gt.e.delegation;

import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.AuthDelegateListener;
import com.solmetro.gt.icc.AuthDelegationClientApi;
import com.solmetro.gt.icc.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccChannel;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.wear.ExceptionTrace;

import java.util.LinkedList;

final class AuthDelegationClient implements AuthDelegationClientApi
{
    private LinkedList<String> pendingRequests = null;
    private IccChannel iccManager = null;   // Late

    private AuthDelegateListener authListener = null;

    private static final String logTag = AuthDelegationClient.class.getSimpleName();

    public AuthDelegationClient()
    {
        GTLog.log(16, logTag, "AuthDelegationClientImpl() IN\n");
        pendingRequests = new LinkedList<String>();
        GTLog.log(16, logTag, "AuthDelegationClientImpl() OUT\n");
    }

    /**
     * Sending a Authentication Request from the client application.
     */
    public final synchronized void sendAuthRequest(
            String authDependencies)
            throws ServicesException
    {
        GTLog.log(16, logTag, "sendAuthRequest( " + authDependencies + " ) IN\n");

        if (iccManager != null)
        {
            GTLog.log(16, logTag, " sendAuthRequest() processing right away");

            try
            {
                // Call will throw exception on error
                iccManager.sendAuthRequest(authDependencies, false, true, true, null, null);
            }
            catch (ServicesException e)
            {
                GTLog.log(12, logTag,
                        " sendAuthRequest() GTServicesException:");
                ExceptionTrace.traceException(e);
                throw e;
            }
        }
        else
        {
            GTLog.log(16, logTag,
                    " sendAuthRequest() saving for later processing");
            // Duplicates are kept: the same string queued twice is sent twice.
            pendingRequests.add(authDependencies);
        }

        GTLog.log(16, logTag, "sendAuthRequest() OUT");
    }

    public final void setAuthListener(AuthDelegateListener listener)
            throws AlreadySetException
    {
        // Set-once rule as in the activation client: a later call throws AlreadySetException,
        // unless the first listener was null.
        if (authListener == null)
        {
            authListener = listener;

            if (iccManager != null)
            {
                iccManager.setAuthDelegateListener(authListener);
            }
        }
        else
        {
            throw new AlreadySetException();
        }
    }

    public final synchronized void setIccManager(IccChannel iMgr)
    {
        GTLog.log(16, logTag, "setIccManager(" + iMgr + ") IN\n");

        this.iccManager = iMgr;
        try
        {
            // Passes the current listener, which may be null. An AlreadySetException is logged,
            // and the queued requests are still sent.
            iccManager.setAuthDelegateListener(authListener);
        }
        catch (AlreadySetException ase_ex)
        {
            GTLog.log(12, logTag, "setIccManager(" + iMgr + ") exception" + ase_ex.getMessage());

        }

        // Process queued requests
        while (!pendingRequests.isEmpty())
        {
            String authString = pendingRequests.remove();
            GTLog.log(16, logTag, " setIccManager() processing queued auth req: " + authString);

            try
            {
                // Sent in queue order. A failure is not retried, because the entry was already
                // removed.
                iccManager.sendAuthRequest(authString, false, true, true, null, null);
            }
            catch (ServicesException e)
            {
                GTLog.log(12, logTag, "setIccManager() Exception: " + e.getMessage() + "\n");

                if (authListener != null)
                {
                    // Reports the failure with null, the request string, false, -1 and the
                    // exception message. Without a listener, the failure is only logged.
                    authListener.onAuthResult(null, authString, false, -1, e.getMessage());
                }
            }
        }

        GTLog.log(16, logTag, "setIccManager() OUT\n");

    }

}
