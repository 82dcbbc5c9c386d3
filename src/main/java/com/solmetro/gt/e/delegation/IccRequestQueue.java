package com.solmetro.gt.e.delegation;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Contract for the controller's pending-intent queue. While the queue is locked, intents are held
 * until they are dispatched.
 */
public interface IccRequestQueue
{
    /**
     * Is the pending intent queue empty?
     * @return true if the queue is empty
     */
    public boolean isQueueEmpty();

    /**
     * Is the queue locked?
     * @return true if it is locked
     */
    public boolean isQueueLocked();

    /**
     * Dispatch the queued intents
     */
    public void processQueue();

    /**
     * Queue an intent
     * @param intent the intent to queue
     * @param component the component that originated the intent
     */
    public void queueIntent(Intent intent, ComponentName component);
}
