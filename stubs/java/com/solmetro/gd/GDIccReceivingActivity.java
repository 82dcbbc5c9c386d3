// Stand-in for the runtime's activity that receives ICC requests from other apps: it hands the
// intent and its calling activity to the app's IccController, which holds them while the app is not
// authorized, and finishes at once.
package com.solmetro.gd;

import android.app.Activity;
import android.os.Bundle;

public final class GDIccReceivingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GDAndroid runtime = GDAndroid.getInstance();
        runtime.getIccController().onIntentReceived(getIntent(), !runtime.isAuthorized(), getCallingActivity());
        finish();
    }
}
