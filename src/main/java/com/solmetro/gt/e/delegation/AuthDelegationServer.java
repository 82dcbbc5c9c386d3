/*
 * Holds the server-side authentication listener and hands it to the IccChannel once both are
 * known; it has no request path of its own. setAuthListener forwards the listener if a channel
 * exists, and setIccManager forwards whatever listener is held, so the two calls may come in
 * either order.
 */
package com.solmetro.gt.e.delegation;

import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.AuthDelegationServerApi;
import com.solmetro.gt.icc.AuthServerListener;
import com.solmetro.gt.ndkproxy.icc.IccChannel;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class AuthDelegationServer implements AuthDelegationServerApi
{

    private IccChannel iccManager = null; // Late

    AuthServerListener authServerListener = null;

    private static final String logTag = AuthDelegationServer.class.getSimpleName();

    public AuthDelegationServer()
    {
        GTLog.log(16, logTag, "AuthDelegationServerImpl() IN\n");
        GTLog.log(16, logTag, "AuthDelegationServerImpl() OUT\n");
    }
    
    public final void setAuthListener(AuthServerListener listener) throws AlreadySetException
    {
        // A second call throws AlreadySetException, unless the first listener was null.
        if(authServerListener == null)
        {
            authServerListener = listener; 
            
            if (iccManager != null)
            {
                iccManager.setAuthServerListener(authServerListener);
            }    
        }
        else
        {
            throw new AlreadySetException();
        }
    }

    /**
     * An AlreadySetException from the channel is logged, so this call never fails on it.
     */
    public final void setIccManager(IccChannel iMgr)
    {
        GTLog.log(16, logTag, "setIccManager(" + iMgr + ") IN\n");

        this.iccManager = iMgr;
        try
        {
            this.iccManager.setAuthServerListener(this.authServerListener);
        }
        catch (AlreadySetException ase_ex)
        {
            GTLog.log(12, logTag, "setIccManager() exception " + ase_ex.getMessage());

        }

        GTLog.log(16, logTag, "setIccManager() OUT\n");
    }


}
