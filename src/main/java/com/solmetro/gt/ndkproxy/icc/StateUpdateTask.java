/*
 * Delivers the held state snapshot to its listener when run, but only if IccChannel still has that
 * listener registered at that moment.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.IccStateHolder;
import com.solmetro.gt.icc.IccStateListener;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class StateUpdateTask implements Runnable {

  IccStateHolder state;
  IccStateListener listener;
  
  StateUpdateTask(IccStateListener listener, IccStateHolder state) {
    this.state = state;
    this.listener = listener;
  }

  public final void run() {
    final String METHOD = "run()";
    GTLog.log(16, "IccManagerStateUpdateTask", 
    		new StringBuilder()
        .append(METHOD)
        .append(" IN\n")
        .toString());
    
    IccChannel channel = IccChannel.getInstance();
    // The check happens at run time, so a listener removed after the task was created receives
    // nothing.
    if (channel.isListenerRegistered(listener)) {
      listener.onStateUpdate(state);
    }
    
    GTLog.log(16, "IccManagerStateUpdateTask", 
    		new StringBuilder()
        .append(METHOD)
        .append(" OUT\n")
        .toString());
  }
}
