/*
 * Runnable that turns one incoming Intent into a call on an IccChannel. It marks the channel with
 * state 2 and parses the intent. It then either hands the parsed fields to handleMessage or, when
 * that declines, queues the raw intent with its calling activity for a later attempt.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.Intent;

import com.solmetro.gt.icc.IntentFactory;
import com.solmetro.gt.icc.IntentInfo;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelSignaller;

public final class IccSideChannelTask implements Runnable
{

   final Intent intent;
   final IccChannel listener;
   final SideChannelSignaller sideChannel;
   final ComponentName callingActivity;
   private static final String TAG = IccSideChannelTask.class.getName();

   public IccSideChannelTask(Intent intent, IccChannel listener, ComponentName callingActivity, SideChannelSignaller sideChannel)
   {
      this.intent = intent;
      this.listener = listener;
      this.callingActivity = callingActivity;
      this.sideChannel = sideChannel;
   }

   @Override
   public void run()
   {
      listener.setState(2);
      GTLog.log(16, TAG, "run() IN: sideChannel:" + sideChannel + ", callingActivity:" + callingActivity + "\n");

      // The calling activity is passed as its string form, or null when there is none.
      IntentInfo info = IntentFactory.parse(intent, (callingActivity == null ? null : callingActivity.toString()));
      if (info == null)
      {
         // Only an unparsable intent sets state 0 here; otherwise the state stays at 2 unless the
         // listener changes it.
         listener.setState(0);
      } else
      {
         if (!listener.handleMessage(info.sender, info.receiver, info.fromId, info.version, info.command, info.params))
         {
            // not processed, queue it for later processing
            GTLog.log(16, TAG, "run(): sideChannel: queuing for later processing: " + sideChannel
                  + ", callingActivity:" + callingActivity + "\n");
            listener.queueIntent(intent, callingActivity);
         }
      }
      GTLog.log(16, TAG, "run() OUT" + "\n");
   }
}
