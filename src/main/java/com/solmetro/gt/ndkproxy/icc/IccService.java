/*
 * Runs Runnable tasks on a background HandlerThread by posting them as Message objects through a
 * Messenger, whose IncomingHandler executes each one. blackStart creates that thread and, under
 * this object's monitor, sets initialized and wakes callers waiting in onStartCommand. It then
 * posts a ServiceStartTask as the first task. Only the initialized flag is guarded by the monitor;
 * handlerThread and messenger are assigned without it.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

final class IccService {
  Messenger messenger = null;
  private HandlerThread handlerThread = null;
  private boolean initialized = false;
  private static final String TAG = IccService.class.getSimpleName();
  
  static final class IncomingHandler extends Handler {
    public IncomingHandler(Looper looper) {
      super(looper);
    }
    
    @Override
    public final void handleMessage(Message msg) {
      GTLog.log(16, IccService.TAG, 
      		new StringBuilder()
        .append("GTICCService.IncomingHandler.handleMessage: ")
        .append(msg)
        .append("\n")
        .toString());
      // A message whose obj is not a Runnable is only logged. A Runnable runs on the looper
      // thread, so posted tasks execute one at a time in send order.
      if (msg.obj != null && msg.obj instanceof Runnable) {
      	((Runnable)msg.obj).run();
      }
    }
  }
  
  /**
   * Blocks the caller until blackStart has set initialized. An interrupt is swallowed and the
   * wait resumes. Always returns START_NOT_STICKY.
   */
  final int onStartCommand(Intent intent, int flags, int startId) {
    GTLog.log(16, TAG,
    		new StringBuilder()
          .append("onStartCommand(")
          .append(intent)
          .append(", ")
          .append(flags)
          .append(", ")
          .append(startId)
          .append("): service is initialized, returning\n")
          .toString());
    synchronized(this) {
      // The flag is re-checked after every wakeup, so a spurious wakeup or an interrupt parks the
      // caller again.
      while (!initialized) {
        try {
          this.wait();
        } catch (InterruptedException ie) {
          // No action.
        }
      }
    }
    GTLog.log(16, TAG, "onStartCommand: service is initialized, returning\n");
    
    return Service.START_NOT_STICKY;
  }

  final void blackStart() {
  	GTLog.log(16, TAG, "blackStart() IN");

    HandlerThread thread = handlerThread;
    if (thread == null) {
      synchronized(this) {
        // Reached only while handlerThread is null; if the flag is already set, the call returns
        // without creating a thread.
        if (initialized) {
          GTLog.log(16, TAG, 
          		"******* GT ICC Service: initialization for the second time is not allowed!\n");
          return;
        }
      }
  
      // init handlerThread
      GTLog.log(16, TAG, "blackStart() - starting handler thread");
      
      thread = new HandlerThread("GT IccManager Service", Process.THREAD_PRIORITY_BACKGROUND);
      handlerThread = thread;
      handlerThread.start();
      // getLooper waits until the new thread has prepared its Looper, so the handler built below
      // is bound to a live looper.
      Looper looper = handlerThread.getLooper();
      
      synchronized(this) {
        // Wakes every caller parked in onStartCommand.
        initialized = true;
        notifyAll();
      }
      messenger = new Messenger(new IccService.IncomingHandler(looper));
    
      // initialization complete - passing the start task to the service thread
      try {
         // Message.obtain reuses a pooled message. The task travels in obj, so IncomingHandler
         // runs it on the handler thread; a RemoteException is rethrown unchecked.
         Message msg = Message.obtain();
         msg.obj =  new ServiceStartTask();
         messenger.send(msg);
      } catch (RemoteException re) {
        throw new RuntimeException(
        		"RemoteException during service thread initialization: ", re);
      }
    } else {
      GTLog.log(16, TAG, 
    		  "******* GT ICC Service: service thread already started, no action\n");
    }

   	GTLog.log(16, TAG, "blackStart() OUT");
  }
  
}
