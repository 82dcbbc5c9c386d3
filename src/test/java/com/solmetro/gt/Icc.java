package com.solmetro.gt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.cordova.example.App;
import com.solmetro.gt.e.delegation.IccController;
import com.solmetro.gt.icc.IntentFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The started app's inter-container side as Android runs it: the ICC intents the app starts are
 * delivered to the activities they name (Robolectric only records them).
 */
public final class Icc {
    private Icc() {
    }

    /**
     * Starts the app, signed in or with its sign-in pending, and returns its controller once its
     * engine is up. The delegation objects that IccController keeps for the whole process start
     * afresh, as in a new process.
     */
    public static IccController start(boolean signedIn) throws ReflectiveOperationException {
        for (String name : new String[]{"authClient", "authServer"}) {
            Field field = IccController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        if (signedIn) {
            App.start();
        } else {
            App.create();
        }
        IccController controller = GDAndroid.getInstance().getIccController();
        // waits for the engine, then (a synchronized call) for onServiceReady to end
        controller.hasAccess(RuntimeEnvironment.getApplication().getPackageName());
        controller.isQueueEmpty();
        return controller;
    }

    /** Delivers the ICC intents started so far to the activities they name; returns them. */
    @SuppressWarnings("unchecked")
    public static List<Intent> deliver() throws ClassNotFoundException {
        List<Intent> delivered = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (IntentFactory.isIccIntent(intent)) {
                delivered.add(intent);
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                        intent).create();
            }
        }
        return delivered;
    }

    /** Delivers ICC intents as they are started until the condition holds. */
    public static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
