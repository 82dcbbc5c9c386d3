package com.solmetro.gt.wearsupport;

import static com.solmetro.gt.wearsupport.PlayServices.WATCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.solmetro.gt.Icc;
import com.solmetro.gt.icc.IntentFactory;
import com.solmetro.gt.messaging.Device;
import com.solmetro.gt.ndkproxy.icc.InterDeviceSSPProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's wear listener service, as Play services delivers to it, and the wear link without Play services. */
@RunWith(RobolectricTestRunner.class)
public class GTWearInterDeviceListenServiceTest {

    @After
    public void forget() throws Exception {
        Device.forget();
        PlayServices.reset();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static DataMap control(int type) {
        DataMap map = new DataMap();
        map.putInt("GDWear_Control_Message_Type", type);
        return map;
    }

    @Test
    public void everyMessagePathAndPeerEvent() throws Exception {
        PlayServices.present = true;
        Device phone = Device.phone();

        // connection and activation messages become ICC intents for the runtime's activities
        String[][] messages = {{"/!gdwear_con_req", "CON_REQ"}, {"/!gdwear_con_resp", "CON_RESP"},
                {"/!gdwear_act", "SUB_ACT"}};
        List<String> intents = new ArrayList<String>();
        for (String[] message : messages) {
            PlayServices.fromWatch(message[0], message[1], new HashMap<String, Object>());
            Intent intent = started();
            intents.add(intent.getComponent().getClassName() + " " + IntentFactory.parse(intent, null).command + " "
                    + intent.getStringExtra(Intent.EXTRA_CC));
        }
        assertEquals("[com.solmetro.gd.GDIccReceivingActivity CON_REQ !!GDWEAR!!com.solmetro.gd.cordova.example, "
                + "com.solmetro.gt.ndkproxy.icc.IccActivity CON_RESP !!GDWEAR!!com.solmetro.gd.cordova.example, "
                + "com.solmetro.gd.GDIccReceivingActivity SUB_ACT !!GDWEAR!!com.solmetro.gd.cordova.example]",
                intents.toString());

        // 400: the set-up notification, under the app's label
        PlayServices.fromWatch("/!gdwear_control", control(400));
        Notification prompt = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("GTWear_act_prompt", 4275);
        assertEquals("Secure Cordova Example", shadowOf(prompt).getContentTitle());
        assertEquals("Set up requested", shadowOf(prompt).getContentText());

        // other types go to InterDeviceManager; while the app is locked it does not take them, and
        // they are forwarded as ICC intents, but for 403
        phone.locked = true;
        PlayServices.fromWatch("/!gdwear_control", control(403));
        assertNull(started());
        PlayServices.fromWatch("/!gdwear_control", control(401));
        phone.locked = false;
        assertEquals("CONTROL_MESSAGE", IntentFactory.parse(Icc.deliver().get(0), null).command);
        // once handled, a 401 from a watch without a connection is asked to authenticate again
        PlayServices.Sent reauth = PlayServices.sent("/!gdwear_control");
        assertEquals(WATCH, reauth.node);
        assertEquals(403, reauth.data.getInt("GDWear_Control_Message_Type"));
        // taken at once now
        PlayServices.fromWatch("/!gdwear_control", control(401));
        assertNull(started());
        assertEquals(403, PlayServices.sent("/!gdwear_control").data.getInt("GDWear_Control_Message_Type"));

        // peers: InterDeviceManager and the notifier's listener hear of them
        List<String> peers = new ArrayList<String>();
        GTWearConnectionNotifier.getInstance().setListener(new ConnectionListener() {
            public void onConnected() {
                peers.add("connected");
            }

            public void onDisconnected() {
                peers.add("disconnected");
            }
        });
        PlayServices.watchConnected(true);
        PlayServices.watchConnected(false);
        assertEquals("[connected, disconnected]", peers.toString());
    }

    @Test
    public void withoutPlayServicesTheAppsAnswerFailsWithTheLayersCode() throws Exception {
        Device phone = Device.phone();
        // the watch starts an activation; the app cannot answer, as the wear client does not connect
        InterDeviceSSPProtocol watch = new InterDeviceSSPProtocol();
        watch.createDHContainer();
        Map<String, Object> start = new HashMap<String, Object>();
        start.put("GDWEAR_activation_messID", 0);
        start.put("serverPublic", watch.getLocalDHPublicKey());
        PlayServices.fromWatch("/!gdwear_act", "SUB_ACT", start);
        assertEquals("[activation, false, null, 101, null]", phone.told());
    }
}
