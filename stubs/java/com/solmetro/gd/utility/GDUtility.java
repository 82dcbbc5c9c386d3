// Stand-in for the runtime's sign-in token service (the enterprise sign-in is not part of this
// project). An authorized app gets a token derived from the challenge, the server and the app's
// address; an app that is not authorized gets a failure.
package com.solmetro.gd.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.solmetro.gd.GDAndroid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GDUtility {
    public static final int NOT_AUTHORIZED = -1;

    public void getGDAuthToken(final String challenge, final String serverName, final GDAuthTokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GDAndroid runtime = GDAndroid.getInstance();
                if (!runtime.isAuthorized()) {
                    callback.onGDAuthTokenFailure(NOT_AUTHORIZED, "Application is not authorized");
                    return;
                }
                try {
                    String subject = runtime.getContext().getPackageName() + "\n" + serverName + "\n" + challenge;
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(subject.getBytes(StandardCharsets.UTF_8));
                    callback.onGDAuthTokenSuccess(Base64.encodeToString(digest, Base64.NO_WRAP));
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException("SHA-256 is missing", e);
                }
            }
        });
    }
}
