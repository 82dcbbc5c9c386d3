// Stand-in for the runtime's inter-app service API (the runtime is not part of this project).
// Requests are delivered in-process, on the main thread, to the listener registered under the
// address; the app's own address is its package name. Attachments are copied into the receiver's
// container under "received/<request id>/", as the runtime hands them over.
package com.solmetro.gd.icc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.file.File;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GDService {
    private static GDServiceListener ownListener;
    private static final Map<String, GDServiceListener> otherApps = new HashMap<String, GDServiceListener>();

    private GDService() {
    }

    /** Registers this app as a service provider. */
    public static void setServiceListener(GDServiceListener listener) {
        ownListener = listener;
    }

    /** Stands in for another app on the device, reachable at that address. */
    public static void setServiceListener(String address, GDServiceListener listener) {
        otherApps.put(address, listener);
    }

    public static String sendTo(String address, final String service, final String version, final String method,
                                final Object params, String[] attachments) throws GDServiceException {
        final GDServiceListener receiver = address != null && address.equals(ownAddress()) ? ownListener
                : otherApps.get(address);
        if (receiver == null) {
            throw new GDServiceException("No application at address " + address);
        }
        final String requestID = UUID.randomUUID().toString();
        final String[] received = new String[attachments == null ? 0 : attachments.length];
        for (int i = 0; i < received.length; i++) {
            File source = new File(attachments[i]);
            received[i] = "/received/" + requestID + "/" + source.getName();
            File copy = new File(received[i]);
            copy.getParentFile().mkdirs();
            try {
                Files.copy(source.toPath(), copy.toPath());
            } catch (IOException e) {
                throw new GDServiceException("Cannot send attachment " + attachments[i] + ": " + e.getMessage());
            }
        }
        final String sender = ownAddress();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                receiver.onReceiveMessage(sender, service, version, method, params, received, requestID);
            }
        });
        return requestID;
    }

    /** Brings the app at that address to the front through its launch intent. */
    public static void bringToFront(String address) throws GDServiceException {
        Context context = GDAndroid.getInstance().getContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(address);
        if (launch == null) {
            throw new GDServiceException("No application at address " + address);
        }
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private static String ownAddress() {
        Context context = GDAndroid.getInstance().getContext();
        return context == null ? null : context.getPackageName();
    }
}
