package com.solmetro.gt.e.delegation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solmetro.gt.icc.ActivationDelegationClientApi;
import com.solmetro.gt.icc.ActivationDelegationServerApi;
import com.solmetro.gt.icc.ActivationParams;
import com.solmetro.gt.icc.AuthDelegationClientApi;
import com.solmetro.gt.icc.AuthDelegationServerApi;
import com.solmetro.gt.icc.ContainerControlApi;
import com.solmetro.gt.icc.ControllerListener;
import com.solmetro.gt.icc.IccServiceClientApi;
import com.solmetro.gt.icc.IccServiceServerApi;
import com.solmetro.gt.icc.IccStateHolder;
import com.solmetro.gt.icc.IccStateListener;
import com.solmetro.gt.icc.IntentFactory;
import com.solmetro.gt.icc.IntentInfo;
import com.solmetro.gt.messaging.InterDeviceManager;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.IccChannel;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Coordinates ICC traffic. It creates the channel on a worker thread and queues intents until the
 * channel is ready or while the queue is locked. It also creates the delegation objects lazily and
 * attaches them to the channel once it exists.
 */
public final class IccController implements IccRequestQueue, ActivationParams
{
    private static final String logTag = IccController.class.getSimpleName();

    /**
     * Set by a non-activation intent that arrives with lockRequested, and cleared only by
     * processPendingRequests. While set, incoming intents are queued rather than processed.
     */
    private boolean queueLocked = false; // We don't start off locked

    /**
     * Becomes true only in onServiceReady. Before then, state and state listeners are kept
     * locally.
     */
    private boolean iccReady = false; // Has ICC connection been established
    private IccChannel iccManager = null; // Ref to service
    private InterDeviceManager containerManager = null;

    /**
     * Identity hash of the last intent handled. The same Intent object delivered twice in a row is
     * handled once.
     */
    private int lastIntentHash; // Last IntentHash about which action was taken
    private Context context = null;
    /**
     * Keyed by sender, and iteration order is dispatch order. Putting an existing key replaces its
     * intent but keeps its original position.
     */
    private LinkedHashMap<String, QueuedIntent> pendingIntents = null;
    private ControllerListener controllerListener = null;

    /**
     * Static, so shared by every controller. They are attached either by their getter or by
     * onServiceReady, whichever runs first.
     */
    private static AuthDelegationClient authClient = null;
    private static AuthDelegationServer authServer = null;

    private ActivationDelegationClient activationClient = null;
    private ActivationDelegationServer activationServer = null;

    private IccServiceClientApi iccServiceClient = null;
    private IccServiceServerApi iccServiceServer = null;

    private Set<IccStateListener> stateListeners = null;
    /**
     * Local state used until the channel is ready. onServiceReady copies its value to the channel
     * and then resets it to 0.
     */
    private IccStateHolder stateHolder = null;

    private SubContainerControl containerControl = null;

    private ContainerAuthDispatcher containerAuth = null;

    private SideChannelSignaller accessPolicy = null;
    
    private String pendingTag = null;
    
    /**
     * Monitor for handing iccManager from onServiceReady to threads blocked in waitForIccManager.
     */
    private Object lock = new Object() ;

    public IccController(Context context, ControllerListener conListener)
    {
        GTLog.log(16, logTag, " ICCControllerImpl() IN");

        this.context = context;
        this.controllerListener = conListener;

        pendingIntents = new LinkedHashMap<String, QueuedIntent>();
        stateListeners = new CopyOnWriteArraySet<IccStateListener>();
        stateHolder = new IccStateHolder();

        GTLog.log(16, logTag, " ICCControllerImpl() starting creator thread...");

        // Channel creation runs off the calling thread. The worker calls onServiceReady when
        // creation finishes.
        new Thread(new IccManagerCreateTask(this.context)).start();

        GTLog.log(16, logTag, " ICCControllerImpl() OUT");
    }

    /**
     * 
     * return the shared AuthDelegationClient object.
     */
    public final synchronized AuthDelegationClientApi getAuthDelegationClient()
    {
        GTLog.log(16, logTag, " getAuthDelegationClient() IN");

        // Created once. If the channel is already up it is attached here; otherwise onServiceReady
        // attaches it. Both methods lock this controller, so exactly one of them does it.
        if (authClient == null)
        {
            authClient = new AuthDelegationClient();

            if (iccManager != null)
            {
                authClient.setIccManager(iccManager);
            }
        }

        GTLog.log(16, logTag, " getAuthDelegationClient() OUT");

        return authClient;
    }

    /**
     * 
     * return the shared AuthDelegationServer object.
     */
    public final synchronized AuthDelegationServerApi getAuthDelegationServer()
    {
        GTLog.log(16, logTag, " getAuthDelegationServer() IN");

        // Created once and attached either here or in onServiceReady, never both.
        if (authServer == null)
        {
            authServer = new AuthDelegationServer();

            if (iccManager != null)
            {
                authServer.setIccManager(iccManager);
            }

        }

        GTLog.log(16, logTag, " getAuthDelegationServer() OUT");

        return authServer;
    }

    /**
     * 
     * get the ActivationDelegationClient object.
     */
    public final synchronized ActivationDelegationClientApi getActivationDelegationClient()
    {
        GTLog.log(16, logTag, " getActivationDelegationClient() IN");

        // Created once and attached either here or in onServiceReady, never both.
        if (activationClient == null)
        {
            activationClient = new ActivationDelegationClient();

            if (iccManager != null)
            {
                activationClient.setIccManager(iccManager);
            }

        }

        GTLog.log(16, logTag, " getActivationDelegationClient() OUT");

        return activationClient;
    }

    /**
     * 
     * get the ActivationDelegationServer object.
     */
    public final synchronized ActivationDelegationServerApi getActivationDelegationServer()
    {
        GTLog.log(16, logTag, " getActivationDelegationServer() IN");

        // Created once and attached either here or in onServiceReady, never both.
        if (activationServer == null)
        {
            activationServer = new ActivationDelegationServer();

            if (iccManager != null)
            {
                activationServer.setIccManager(iccManager);
            }

        }

        GTLog.log(16, logTag, " getActivationDelegationServer() OUT");

        return activationServer;
    }

    public final IccServiceClientApi getIccServiceClient()
    {
        // Blocks until the ICC manager is available
        this.waitForIccManager();

        // Created only after the wait, because the constructor captures the channel reference for
        // the object's lifetime. The controller's lock is free only once onServiceReady has also
        // set up the InterDeviceManager.
        synchronized (this)
        {
            if (iccServiceClient == null)
            {
                iccServiceClient = new IccServiceClient(iccManager, containerManager);
            }
        }

        return iccServiceClient;
    }

    public final IccServiceServerApi getIccServiceServer()
    {
        // Blocks until the ICC manager is available
        this.waitForIccManager();

        synchronized (this)
        {
            if (iccServiceServer == null)
            {
                // Same as the client: built once, after onServiceReady.
                iccServiceServer = new IccServiceServer(iccManager, containerManager);
            }
        }

        return iccServiceServer;
    }

    public final ContainerControlApi getContainerControl()
    {
        GTLog.log(16, logTag, " getInterDeviceContainerControl() IN");

        // Needs no channel, so this never blocks.
        if (containerControl == null)
        {
            containerControl = new SubContainerControl(context);
        }

        GTLog.log(16, logTag, " getInterDeviceContainerControl() OUT");

        return containerControl;
    }
    
    private void waitForIccManager()
    {

        // If the iccManager is not up, then don't allow the caller to continue
        synchronized (lock)
        {
            // The 20 second timeout only triggers a recheck. The wait continues until the channel
            // is set, however long that takes. An interrupt does not end it either.
            while (iccManager == null)
            {
                try
                {
                    lock.wait(20000L);
                }
                catch (InterruptedException ie)
                { /* do nothing */
                }
            }
        }
    
    }

    @Override
    public final boolean hasAccess(String calledCC)
    {
        // Blocks until the ICC manager is available
        this.waitForIccManager();

        // accessPolicy is assigned under the same lock as iccManager, so it is set once the wait
        // returns.
        if (accessPolicy.canSendSideChannelData(calledCC).isInstalled())
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final synchronized void processPendingRequests()
    {
        GTLog.log(16, logTag, " processPendingRequests() IN");

        // Unlocked before the state check, so later intents are no longer forced into the queue
        // even when dispatch is deferred below.
        this.queueLocked = false;

        IccStateHolder iccState = getState();

        // If ICC is doing some processing, then we dont want to also be doing
        // it,
        // so queue up the request
        if (iccState.getState() == 2
                || iccState.getState() == 3)
        {
            GTLog.log(16, logTag, "+ processPendingRequests() IccMan still processing ICC so defer pending processing");
        } else
        {
            // Process the pending queue
            GTLog.log(16, logTag, "+ processPendingRequests() IccMan not procesing ICC so process queue immidiately");
            dispatchPendingIntents();
        }
        GTLog.log(16, logTag, "- processPendingRequests()");

        GTLog.log(16, logTag, " processPendingRequests() OUT");
    }

    private void dispatchPendingIntents()
    {
        // Dispatches in insertion order. Before the channel is set nothing is dispatched; the
        // entries stay queued for onServiceReady, which dispatches them unless the queue is locked
        // again. Each entry is removed only after processIntent returns, so if it throws, that
        // entry and the ones after it stay queued.
        Iterator<Map.Entry<String, QueuedIntent>> it = pendingIntents.entrySet().iterator();
        while (iccReady && it.hasNext())
        {
            Map.Entry<String, QueuedIntent> pairs = it.next();
            QueuedIntent qi = pairs.getValue();
            GTLog.log(16, logTag, " processIccRequestQueue() processing queued intent: " + qi.toString());

            iccManager.processIntent(qi.intent, qi.component);
            it.remove(); // Remove only after successful dispatch
        }
    }

    @Override
    public final void setPendingTag(String tag)
    {
        // Kept so onServiceReady can hand it to a channel created later.
        this.pendingTag = tag;
        
        if (this.iccManager != null)
        {
            this.iccManager.setPendingTag(this.pendingTag);
        }
    }

    public final synchronized void addStateListener(IccStateListener listener)
    {
        // Before the channel is ready, listeners are collected, notified locally and moved to the
        // channel in onServiceReady.
        if (iccReady)
        {
            iccManager.addStateListener(listener);
        } else
        {
            stateListeners.add(listener);
        }
    }

    public final synchronized void removeStateListener(IccStateListener listener)
    {
        // Before the channel is ready, the listener leaves the collected ones.
        if (iccReady)
        {
            iccManager.removeStateListener(listener);
        } else
        {
            stateListeners.remove(listener);
        }
    }

    public final IccStateHolder getState()
    {
        if (iccReady)
        {
            return iccManager.getState();
        } else
        {
            return stateHolder;
        }
    }

    public final synchronized void onReceivedIntentResponse(Intent intent, ComponentName component)
    {
        GTLog.log(16, logTag, " onReceivedIntentResponse() IN");

        // A response arriving before the channel is ready is neither processed nor queued.
        if (iccReady)
        {
            iccManager.processIntent(intent, component);
        }

        GTLog.log(16, logTag, " onReceivedIntentResponse() OUT");
    }

    // ///////////////////////////////////////////////////////////////////////
    //
    // Implementation of IccRequestQueue
    //
    // ///////////////////////////////////////////////////////////////////////
    @Override
    public final synchronized boolean isQueueEmpty()
    {
        GTLog.log(16, logTag, "isIccRequestQueueEmpty() IN");

        int qsize = pendingIntents.size();
        GTLog.log(16, logTag, "isIccRequestQueueEmpty() Queue size =" + qsize);

        GTLog.log(16, logTag, "isIccRequestQueueEmpty() OUT");

        if (qsize == 0)
        {
            return true;
        } else
        {
            return false;
        }

    }

    @Override
    public final synchronized boolean isQueueLocked()
    {
        GTLog.log(16, logTag, "isIccRequestQueueLocked() - queue locked = " + queueLocked);

        return this.queueLocked;
    }

    @Override
    public final synchronized void processQueue()
    {
        GTLog.log(16, logTag, "processQueue() Queue IN");

        dispatchPendingIntents();

        GTLog.log(16, logTag, "processQueue() Queue OUT");

    }

    @Override
    public final synchronized void queueIntent(Intent intent, ComponentName component)
    {
        GTLog.log(16, logTag, " onReceivedIntent() queing for later processing");

        String key;    // Taken from the component name, or from the CC extra when there is none
       
        // The key is the component string up to its last '/'. For example,
        // "ComponentInfo{com.example.app/com.example.app.Main}" gives
        // "ComponentInfo{com.example.app". Without a component, the EXTRA_CC extra is used.
        String qstr = (component == null) ? null : component.toString();
        if (qstr == null)
        {
           key = intent.getExtras().getString(Intent.EXTRA_CC); 
        }
        else
        {
            key = qstr.substring(0,qstr.lastIndexOf("/"));
        }

        QueuedIntent entry = new QueuedIntent();
        entry.intent = intent;
        entry.component = component;
            
        // Add to queue
        pendingIntents.put(key, entry);
    }

    /**
     * Called by ICC receiver to indicate that an ICC intent has been received.
     * 
     * @param intent
     *            the intent received
     * @param lockRequested
     *            flag from ICC to indicate lock, this may be over-ridden by the
     *            current locking state of the controller
     * @param component
     *            the source component of the intent
     * @return true - if the intent has been queued for later processing or
     *         was received before, false if not
     */
    public final synchronized boolean onIntentReceived(Intent intent,
            boolean lockRequested, ComponentName component)
    {
        GTLog.log(16, logTag, " onReceivedIntent() IN");

        // Check for repeated intent
        int currentIntentHash = System.identityHashCode( intent );
        // Compares object identity, not content. An equal but separate Intent object counts as
        // new.
        if( lastIntentHash != currentIntentHash )
        {
            GTLog.log(16, logTag, " onReceivedIntent() - new intent\n");

            this.lastIntentHash = currentIntentHash;

            String key;    // Taken from the component name, or from the CC extra when there is none
           
            String qstr = (component == null) ? null : component.toString();
            if (qstr == null)
            {
               key = intent.getStringExtra(Intent.EXTRA_CC); 
            }
            else
            {
               key = qstr.substring(0,qstr.lastIndexOf("/"));
            }
            
            String action = null;
            boolean processed = false;
            boolean doQueue = false;

            if(IntentFactory.isIccIntent(intent))
            {
                Uri data = intent.getData();
                action = IntentFactory.getAction(data);
            }
            
            // Starts from the current lock. ACT_REQ clears it for this intent. lockRequested sets
            // it and also locks the queue for the intents that follow.
            doQueue = queueLocked;

            // If the listener requires or the queue is locked, then fall through
            // to queue the intent
            if ("ACT_REQ".equals(action))
            {
                // Activation requests are never queued
                doQueue = false;
            } else
            {

                // Not activate so evaluate based on lockRequested to enforce the locking
                if (lockRequested == true)
                {
                    // Locking requested so lock the queue
                    queueLocked = true;
                    doQueue = true;
                }
            }

            // While the queue is locked, the intent is saved
            if (doQueue)
            {
                // Queue this intent as a pending intent
                GTLog.log(16, logTag, " onReceivedIntent() saving for later processing because of lock");

                QueuedIntent entry = new QueuedIntent();
                entry.intent = intent;
                entry.component = component;
                // The new intent has already replaced any earlier one under this key. put returns
                // the earlier entry, if any.
                QueuedIntent dup = pendingIntents.put(key, entry);

                if (dup != null)
                {
                    GTLog.log(16, logTag, "onReceivedIntent() already saved");
                    processed = true; // ie, saved in place of the earlier one

                    Uri dataDup = dup.intent.getData();
                    String actionDup = IntentFactory.isIccIntent(dup.intent) ? IntentFactory.getAction(dataDup) : null;

                    // The new intent stays queued in every duplicate case. A repeated CON_REQ that
                    // isSameRequest matches is put in again.
                    if ("CON_REQ".equals(action))
                    {
                        if ("CON_REQ".equals(actionDup))
                        {
                            if (isSameRequest(dup.intent, entry.intent))
                            {
                                // Duplicate has been detected
                                // Is the intent still in the queue?
                                if ((dup = pendingIntents.remove(key)) == null)
                                {
                                    // Remove failed
                                    GTLog.log(12, logTag, "onReceivedIntent() could not save as pre-exists");
                                } 
                                else
                                {
                                    // Still in the map. Reattempt replacing the request in the map
                                    dup = pendingIntents.put(key, entry);
                                    if (dup != null)
                                    {
                                        GTLog.log(12, logTag, "onReceivedIntent() could not save");
                                    } else
                                    {
                                        GTLog.log(16, logTag, "onReceivedIntent() saved for later");
                                        processed = true; // ie, saved
                                    }
                                }
                            }
                        }
                        
                    }
                } 
                else
                {
                    processed = true; // ie, saved
                }

            } 
            else
            {
                // ICC has setup a connection so process the intent to ICC
                if (iccReady)
                {
                    GTLog.log(16, logTag, " onReceivedIntent() processing right away");
                    iccManager.processIntent(intent, component);

                } else
                {
                    GTLog.log(16, logTag, " onReceivedIntent() saving for later processing");

                    // Queue this intent as a pending intent
                    QueuedIntent entry = new QueuedIntent();
                    entry.intent = intent;
                    entry.component = component;
                    // Sent by the pending-queue dispatch once onServiceReady runs.
                    pendingIntents.put(key, entry);

                    processed = true;
                }

            }

            // Only saved intents update state. An intent sent straight to a ready channel leaves
            // the state unchanged here.
            if (processed)
            {
                // Map from intent to state and update listeners.
                int newState = 1;

                if ("FRONT".equals(action))
                {
                    newState = 6;
                } else if ("STREAM_PUSH".equals(action))
                {
                    newState = 7;
                } else if ("CON_REQ".equals(action))
                {
                    newState = 8;
                }

                // Before the channel is ready, the state lives in stateHolder and each collected
                // listener is told directly.
                if (iccReady)
                {
                    iccManager.setState(newState);
                } 
                else
                {
                    // Update state
                    stateHolder.setState(newState);

                    // Notify all current listeners
                    Iterator<IccStateListener> it = stateListeners.iterator();
                    while(it.hasNext())
                    {
                        IccStateListener listener = it.next();
                        listener.onStateUpdate(stateHolder);
                    }
                }
            }

            GTLog.log(16, logTag, " onReceivedIntent() OUT res=" + processed);

            return processed;

        } else
        {
            GTLog.log(16, logTag, " onReceivedIntent() - previously processed intent\n");

            // Pretend that we saved and processed it
            GTLog.log(16, logTag, " onReceivedIntent() OUT 1");

            // Repeats of the last intent object report true, so the caller treats them as handled.
            return true;
        }

    }

    static private boolean isSameRequest(Intent first, Intent second)
    {
        IntentInfo icreq = IntentFactory.parse(first,null);
        IntentInfo report = IntentFactory.parse(second,null);

        // A match needs equal sender, receiver and command, a non-null serverPublic in both, and
        // authorize equal to Boolean true in both. A String "true" does not match.
        if ( (icreq.sender.equals(report.sender)) &&
             (icreq.receiver.equals(report.receiver)) &&
             (icreq.command.equals(report.command)) &&
             (icreq.params.containsKey("serverPublic")) &&
             (report.params.containsKey("serverPublic")) &&
             (icreq.params.containsKey("authorize")) &&
             (report.params.containsKey("authorize")) &&
             (icreq.params.get("authorize").equals(true)) &&
             (report.params.get("authorize").equals(true)) &&
             (icreq.params.get("serverPublic") != null) &&
             (report.params.get("serverPublic") != null) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Called when the ICC manager has been created.
     * 
     * @param smgr
     *            an instance of the service interface
     */
    public final synchronized void onServiceReady(IccChannel smgr)
    {
        GTLog.log(16, logTag, "serviceReady() IN");

        // iccManager, iccReady and accessPolicy are set together under the lock that
        // waitForIccManager watches.
        synchronized (lock)
        {
            this.iccManager = smgr;

            //Register the necessary client interface for the dynamic service
            this.iccManager.setPendingTag(pendingTag);
            this.iccManager.setController(this);

            this.iccReady = true;
         
            // Construct the Side Channel Signaller
            this.accessPolicy = new SideChannelSignaller(this.context);
        }

        // Chain up the side channel signaller
        this.iccManager.setSideChannelSignaller(this.accessPolicy);

        // Attach the ICC state listeners
        Iterator<IccStateListener> it = stateListeners.iterator();
        // Listeners collected before readiness move to the channel. The local set is cleared so
        // none is attached twice.
        while(it.hasNext())
        {
            iccManager.addStateListener(it.next());
        }

        stateListeners.clear();

        // Set the ICC state to the current state
        this.iccManager.setState(stateHolder.getState());

        // Clear the current state now that its being passed to underlying service.
        stateHolder.setState(0);

        // Delegation objects created before this point get the channel now. Their getters attach
        // any created later.
        if (authServer != null)
        {
            authServer.setIccManager(iccManager);
        }

        if (authClient != null)
        {
            authClient.setIccManager(iccManager);
        }

        if (activationServer != null)
        {
            activationServer.setIccManager(iccManager);
        }

        if (activationClient != null)
        {
            activationClient.setIccManager(iccManager);
        }

        // Set up the InterDeviceManager
        containerManager = InterDeviceManager.getInstance(context);

        // Needs the accessPolicy created above.
        containerManager.initialize(iccManager, this.accessPolicy);
        containerAuth = new ContainerAuthDispatcher(containerManager);

        // Make sure everyone that wants to be in the loop get a link
        smgr.setInterDeviceManager(containerManager);

        // Hand this controller to IccActivity
        IccActivity.setController(this);

        // Now that we have service, process any previously saved entries
        if(this.queueLocked == false)
        {
            // Dispatches only when unlocked. A locked queue waits for processPendingRequests.
            processPendingRequests();
        }
        else
        {
            GTLog.log(16, logTag, " serviceReady() - queue is locked. size=" + pendingIntents.size());
        }

        synchronized (lock)
        {
            // Every waiter sees the channel at once.
            lock.notifyAll(); // Wake up any threads waiting on the service
        }

        GTLog.log(16, logTag, "serviceReady() OUT");

    }

    // ///////////////////////////////////////////////////////////////////////
    //
    // Inner Class IccManagerCreateTask
    //
    // ///////////////////////////////////////////////////////////////////////
    final class IccManagerCreateTask implements Runnable
    {
        private Context context = null;

        public IccManagerCreateTask(Context context)
        {
            this.context = context;
        }

        public final void run()
        {
            GTLog.log(16, logTag, " IccManagerCreateTask().run() IN");

            // May block, which is why it runs on this worker thread and not the constructor's.
            IccChannel iccm = IccChannel.getInstance(this.context, controllerListener);

            GTLog.log(16, logTag, " IccManagerCreateTask().run() IccManager.getInstance() returned");

            onServiceReady(iccm);

            GTLog.log(16, logTag, " IccManagerCreateTask().run() OUT");
        }

    }

    // ///////////////////////////////////////////////////////////////////////
    //
    // Inner Class QueuedIntent
    //
    // ///////////////////////////////////////////////////////////////////////
    final class QueuedIntent
    {
        /**
         * An intent and its source component, stored together for later dispatch.
         */
        public Intent intent;
        public ComponentName component;
        public QueuedIntent() {}
    }

}
