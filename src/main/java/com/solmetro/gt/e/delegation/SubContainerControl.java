/*
 * Routes listener registration, user prompts, policy updates and activation results to the
 * InterDeviceManager obtained from the context at construction. Each listener setter applies its
 * own set-once rule before passing the listener on. The other methods forward their argument
 * unchanged.
 */
package com.solmetro.gt.e.delegation;

import android.content.Context;

import com.solmetro.gt.icc.AlreadySetException;
import com.solmetro.gt.icc.ContainerControlApi;
import com.solmetro.gt.icc.ContainerListener;
import com.solmetro.gt.icc.MainContainer;
import com.solmetro.gt.messaging.InterDeviceManager;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.wearsupport.ActivationCallback.ActivationResult;

public class SubContainerControl implements ContainerControlApi
{
    private InterDeviceManager containerManager;

    MainContainer subContainerListener = null;
    ContainerListener policyListener = null;

    private static final String logTag = SubContainerControl.class.getSimpleName();

    public final void setSubContainerListener(MainContainer containerlistener) throws AlreadySetException
    {
        // The first call's listener is kept unless it was null. A later call throws
        // AlreadySetException, while a null first value leaves the field open for another call.
        if(subContainerListener == null)
        {
            this.subContainerListener = containerlistener;
            // Forwarded immediately, because the manager exists from construction; unlike the
            // delegation classes, nothing waits for a channel.
            this.containerManager.setMainContainer(subContainerListener);
        }
        else
        {
            throw new AlreadySetException();
        }
    }

    public final void setPolicyListener(ContainerListener listener) throws AlreadySetException
    {
        // Same set-once rule as the container listener above.
        if(policyListener == null)
        {
            policyListener = listener;
            this.containerManager.setListener(policyListener);
        }
        else
        {
            throw new AlreadySetException();
        }
    }

    /**
     * Prompt the end user to start authentication process.
     */
    public final void promptSubContainerAuth(String appName)
    {
        // Prompt the end user to authenticate a  sub container.
        GTLog.log(16, logTag, "promptUserStartSubContainerAuth appName ()=" + appName);

        containerManager.sendPromptUserStartSubContainerActivationMessage(appName);
    }

    /**
     * Sending a updated policy dispatch to the container.
     */
    public final void sendPolicyUpdate(String policyDispatch)
    {
        GTLog.log(16, logTag, "sendUpdatePolicy ()");

        containerManager.sendUpdatePolicy(policyDispatch);
    }
    /**
     * Creates a container control manager associated with the context.
     */
    public SubContainerControl(Context context)
    {
        this.containerManager = InterDeviceManager.getInstance(context);
    }

    /**
     * methods for passing the container authorization to the container manager
     */
    public final void forwardAuth(String appName, ActivationResult result)
    {
        // Same forwarding as ContainerAuthDispatcher.forwardAuth, through the manager from the
        // constructor.
        this.containerManager.onUserValidationCodeResponse(appName, result);
    }
}
