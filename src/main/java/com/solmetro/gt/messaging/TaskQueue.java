package com.solmetro.gt.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Task queue. This queues up tasks for execution by re-using the Messenger
 * mechanism of passing objects inside a message.
 */
public class TaskQueue
{
	private static final String logTag = TaskQueue.class.getSimpleName();

	/**
	 * The task travels in msg.obj. A RemoteException is only logged, and the caller is not told.
	 */
	public static void queueTask(Messenger queue, Runnable messageRequest)
	{
		Message msg = Message.obtain();
		msg.obj = messageRequest;
		
	    try {
			queue.send(msg);
		} catch (RemoteException e) {
			GTLog.log(12, logTag, "queueTaskForExecution " + e.toString());
		}
	}
}
