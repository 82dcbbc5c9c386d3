/*
 * Keeps one process-wide instance that posts and removes a single ongoing notification saying data
 * usage is covered. initialize must run first, because show and hide both read the stored context.
 * Show and hide are paired through the fixed id 13.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.solmetro.gd.R;
import com.solmetro.gd.utils.Localizer;

public final class DataUsageNotifier {

    private static final DataUsageNotifier instance = new DataUsageNotifier();
    private Context context;

    // get instance
    public static DataUsageNotifier getInstance() {
        return instance;
    }

    // initialize
    public final static void initialize(Context context) {
        DataUsageNotifier notifier = DataUsageNotifier.getInstance();
        // Stores the application context, so the singleton holds no activity.
        notifier.context = context.getApplicationContext();
    }


    // private constructor
    private DataUsageNotifier() {

    }

    // show
    public final void showNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The notification is ongoing, so the user cannot swipe it away; only hideNotification
        // removes it.
        builder.setSmallIcon(R.drawable.split_billing_notification)
                .setContentTitle(Localizer.localize("Data usage is covered"))
                .setContentText(Localizer.localize("will not be charged to your personal account"))
                .setOngoing(true);

        Notification notification = builder.build();
        NotificationManager notificationManager = this.getNotificationManager();
        // Posting again with id 13 replaces the notification already shown instead of adding
        // another.
        notificationManager.notify(13, notification);
    }

    // hide
    public final void hideNotification() {
        // Must be the same id as above, so that we hide the same notification we show.
        NotificationManager manager = this.getNotificationManager();
        manager.cancel(13);
    }


    // helpers
    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
