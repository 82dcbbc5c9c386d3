package com.solmetro.gd.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Knows the app's activities, as the runtime learns of them: the first one is the root, and the
 * resumed one is the current. Shows DialogHelper's pending dialog in the current activity.
 */
public final class DialogController implements Application.ActivityLifecycleCallbacks {
    private static final DialogController instance = new DialogController();

    private Application application;
    private Activity rootActivity;
    private Activity currentActivity;

    public static DialogController getInstance() {
        return instance;
    }

    /** Learns of an activity of the app, which becomes the current one. */
    public synchronized void activityInit(Activity activity) {
        if (activity.getApplication() != application) {
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(this);
            rootActivity = activity;
        }
        currentActivity = activity;
    }

    public synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    public synchronized Activity getRootActivity() {
        return rootActivity;
    }

    /** Shows DialogHelper's pending dialog, if any, in the current (else the root) activity. */
    public void requestDialog() {
        final Activity activity = getCurrentActivity() != null ? getCurrentActivity() : getRootActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = DialogHelper.getInstance().createDialog(activity);
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    /** Shows the block screen's title and message, as DialogHelper's dialog, in the current activity. */
    public void showBlockScreen() {
        BlockScreen screen = BlockScreen.getInstance();
        DialogHelper.getInstance().configure(screen.getTitle(), screen.getMessage(), null, null);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        if (rootActivity == activity) {
            rootActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
