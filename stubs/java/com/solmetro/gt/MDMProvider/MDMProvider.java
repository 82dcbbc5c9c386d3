// Stand-in for the MDM provider app's service (another app, not part of this project): it signs
// the nonce it is given followed by its device status with its own key, and records the events
// apps report to it. Runs and tests register it for the component
// "<package>/com.solmetro.gt.MDMProvider.MDMProvider".
package com.solmetro.gt.MDMProvider;

import android.os.Bundle;
import android.os.IBinder;

import com.solmetro.gt.mdm2.MdmProviderService;
import com.solmetro.gt.ndkproxy.crypto.GTCrypto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MDMProvider extends MdmProviderService.Stub {
    private final byte[][] keyPair = GTCrypto.generateKeyPair(2048);
    private final byte[] certificate = GTCrypto.generateSelfSignedCertB64(keyPair, 3, 1, "CN=MDM Provider");
    private final List<String[]> events = new ArrayList<String[]>();
    private String status;

    public MDMProvider(String status) {
        this.status = status;
    }

    /** The provider's certificate (Base64), whose key signs its answers. */
    public byte[] getCertificate() {
        return certificate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The events reported so far, each as (event, key, value). */
    public synchronized List<String[]> getEvents() {
        return new ArrayList<String[]>(events);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public Bundle getPolicyBundle(byte[] nonce) {
        byte[] statusBytes = status.getBytes(StandardCharsets.UTF_8);
        byte[] signed = new byte[nonce.length + statusBytes.length];
        System.arraycopy(nonce, 0, signed, 0, nonce.length);
        System.arraycopy(statusBytes, 0, signed, nonce.length, statusBytes.length);
        Bundle bundle = new Bundle();
        bundle.putByteArray("nonce", nonce);
        bundle.putString("status", status);
        bundle.putByteArray("signature", GTCrypto.sign(signed, keyPair[1]));
        return bundle;
    }

    @Override
    public synchronized void reportEvent(String eventName, String messageKey, String messageVal) {
        events.add(new String[]{eventName, messageKey, messageVal});
    }
}
