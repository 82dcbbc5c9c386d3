/*
 * Receives an intent and passes it, with the calling activity, to a controller stored in one
 * static field, then finishes at once. setController stores that controller, and onCreate hands
 * each non-null starting intent to handOffToController, which drops it while no controller is set.
 * Both static methods synchronize on the class, so a controller swap and a hand-off never
 * interleave. The other lifecycle overrides only log.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.gt.e.delegation.IccController;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * 
 * The container-container activity, used for sending and receiving intents
 * 
 */
public final class IccActivity extends Activity {

  private static final String     TAG         = IccActivity.class.getSimpleName();
  /**
   * Shared by every instance and read or written only under the class lock; null means incoming
   * intents are ignored.
   */
  private static IccController controller    = null;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GTLog.log(16, getLogPrefix(), "onCreate() IN\n");
    final Intent intent = getIntent();
    if (intent != null) {
      // getCallingActivity is null unless this activity was started for a result.
      handOffToController(intent, getCallingActivity());
    }
    // finish is called even when there is no intent.
    finish();
    GTLog.log(16, getLogPrefix(), "onCreate() OUT\n");
  }

  @Override
  public final void onStart() {
    super.onStart();
    GTLog.log(16, getLogPrefix(), "onStart()\n");
  }

  @Override
  public final void onResume() {
    super.onResume();
    GTLog.log(16, getLogPrefix(), "onResume()\n");
  }

  @Override
  public final void onPause() {
    super.onPause();
    GTLog.log(16, getLogPrefix(), "onPause()\n");
  }

  @Override
  public final void onStop() {
    super.onStop();
    GTLog.log(16, getLogPrefix(), "onStop()\n");
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    GTLog.log(16, getLogPrefix(), "onRestart()\n");
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    GTLog.log(16, getLogPrefix(), "onDestroy()\n");
  }

  private static synchronized void handOffToController(Intent intent, ComponentName callingActivity) {
    GTLog.log(16, TAG, "handOff_to_Controller() IN: _controller: " + controller);
    if (controller != null) {
      controller.onReceivedIntentResponse(intent, callingActivity);
    }
    GTLog.log(16, TAG, "handOff_to_Controller() OUT\n");
  }

  public static synchronized void setController(IccController newController) {
    GTLog.log(16, TAG, "setController(): " + newController);
    controller = newController;
  }

  private String getLogPrefix() {
    return getApplication().getPackageName() + ":: " + TAG;
  }
}
