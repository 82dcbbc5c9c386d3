/*
 * Tests the native crypto calls against Java's own certificate parser and against CryptoHelper:
 * key generation, self-signed certificates in Base64, signing, nonces and the argument checks. It
 * also tests MdmBridge with an in-process MDMProvider that Robolectric hands out as the bound
 * service. Each test starts the app first, since that loads the native library. Verification
 * results arrive through ResultCallback once the main looper is idled.
 */
package com.solmetro.gt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.solmetro.gd.cordova.example.App;
import com.solmetro.gt.MDMProvider.MDMProvider;
import com.solmetro.gt.crypto.CryptoHelper;
import com.solmetro.gt.mdm.MdmBridge;
import com.solmetro.gt.mdm.ResultCallback;
import com.solmetro.gt.ndkproxy.GTInit;
import com.solmetro.gt.ndkproxy.crypto.GTCrypto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native crypto layer (the runtime's library, loaded by the app's start) and the MDM bridge. */
@RunWith(RobolectricTestRunner.class)
public class CryptoAndMdmTest {
    /**
     * This is the package passed to the bridge, and it must match the package in the ComponentName
     * each provider is registered under.
     */
    private static final String MDM_PACKAGE = "com.solmetro.mdm";

    @Test
    public void keysCertificatesAndSignaturesWork() throws Exception {
        App.start();
        assertTrue(GTInit.initialize());
        // keyPair[0] is used as the public key and keyPair[1] as the private key throughout.
        byte[][] keyPair = GTCrypto.generateKeyPair(2048);
        // The arguments are version 3, serial 42 and the subject name. The result is Base64 text,
        // which is decoded before parsing.
        byte[] certificate = GTCrypto.generateSelfSignedCertB64(keyPair, 3, 42, "CN=Test App, O=Solmetro");
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)));
        assertEquals(42, x509.getSerialNumber().intValue());
        assertEquals(3, x509.getVersion());
        assertTrue(x509.getSubjectX500Principal().getName().contains("CN=Test App"));
        // The native call and CryptoHelper must both give back exactly the public key bytes that
        // were generated.
        assertArrayEquals(keyPair[0], GTCrypto.extractPublicKey(certificate));
        assertArrayEquals(keyPair[0], CryptoHelper.extractPublicKey(certificate));

        byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
        byte[] signature = GTCrypto.sign(data, keyPair[1]);
        assertTrue(GTCrypto.verify(data, signature, keyPair[0]));
        assertTrue(CryptoHelper.verifySignature(data, signature, keyPair[0]));
        // Flipping the low bit of the first byte must make the same signature fail.
        data[0] ^= 1;
        assertFalse(GTCrypto.verify(data, signature, keyPair[0]));
        // Input that is not a certificate gives null, whereas null input throws, as the next test
        // checks.
        assertNull(GTCrypto.extractPublicKey("not a certificate".getBytes(StandardCharsets.US_ASCII)));

        byte[] nonce = CryptoHelper.generateNonce();
        assertEquals(32, nonce.length);
        // Nonces from CryptoHelper and GTCrypto must differ from each other.
        assertFalse(java.util.Arrays.equals(nonce, GTCrypto.generateNonce()));
        // The check fails only if both pairs of draws collide. With 32-bit values a false failure
        // is about 1 in 2^64.
        assertFalse(GTCrypto.randomNumber32Bits() == GTCrypto.randomNumber32Bits()
                && GTCrypto.randomNumber32Bits() == GTCrypto.randomNumber32Bits());
    }

    /**
     * The check fails if the call returns normally. Exceptions of any other type propagate, and
     * the message must match exactly.
     */
    private static void assertRejected(Runnable call, String message) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void cryptoChecksItsArguments() throws Exception {
        App.start();
        byte[][] keyPair = GTCrypto.generateKeyPair(1024);
        // A key-pair array with one entry is rejected before its contents are looked at. The next
        // case gives both entries but an empty private key.
        assertRejected(() -> GTCrypto.generateSelfSignedCertB64(new byte[1][], 3, 1, "CN=x"),
                "keyPair must consist of a public and a private key");
        assertRejected(() -> GTCrypto.generateSelfSignedCertB64(new byte[][]{keyPair[0], new byte[0]}, 3, 1, "CN=x"),
                "private key missing");
        assertRejected(() -> GTCrypto.sign(new byte[0], keyPair[1]), "signing data missing");
        assertRejected(() -> GTCrypto.verify(new byte[]{1}, null, keyPair[0]), "signature missing");
        assertRejected(() -> GTCrypto.extractPublicKey(null), "certificate data missing");
    }

    private static final class Result implements ResultCallback {
        /**
         * Boxed so that it stays null until onResult runs. Asserting on it then throws a
         * NullPointerException when it is unboxed, instead of passing.
         */
        Boolean good;
        int index;

        public void onResult(boolean result, int indexUsed) {
            good = result;
            index = indexUsed;
        }
    }

    private static Result verify(App app, MDMProvider provider, byte[][] keys) {
        // Robolectric binds this provider for any bindService call aimed at the component, so the
        // bridge talks to it in-process.
        shadowOf(app.activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(MDM_PACKAGE, "com.solmetro.gt.MDMProvider.MDMProvider"), provider);
        MdmBridge bridge = MdmBridge.getInstance();
        bridge.setContext(app.activity.getApplication());
        Result result = new Result();
        // startVerification returns true once the verification is under way. The result arrives
        // only after the idle that follows runs the binding and the callback.
        assertTrue(bridge.startVerification(keys, result, MDM_PACKAGE));
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void verificationAcceptsASignedMdmOnStatus() throws Exception {
        App app = App.start();
        MDMProvider provider = new MDMProvider("MDM-ON");
        // A second provider created with the same status has a different certificate. Putting it
        // first makes index 1 identify the key that actually matched.
        byte[] otherCertificate = new MDMProvider("MDM-ON").getCertificate();
        Result result = verify(app, provider, new byte[][]{otherCertificate, provider.getCertificate()});
        assertTrue(result.good);
        assertEquals(1, result.index);
    }

    @Test
    public void verificationRejectsOtherStatusWrongNonceAndUnknownKeys() throws Exception {
        App app = App.start();
        MDMProvider provider = new MDMProvider("MDM-OFF");
        // The certificate matches at index 0, but an MDM-OFF status is still reported as not good.
        Result otherStatus = verify(app, provider, new byte[][]{provider.getCertificate()});
        assertFalse(otherStatus.good);
        assertEquals(0, otherStatus.index);

        provider.setStatus("MDM-ON");
        // No supplied certificate belongs to this provider, so the index comes back as -1.
        Result unknownKey = verify(app, provider, new byte[][]{new MDMProvider("MDM-ON").getCertificate()});
        assertFalse(unknownKey.good);
        assertEquals(-1, unknownKey.index);

        // This provider builds its bundle from a fresh array of the same length instead of the
        // nonce it was given, so its answer does not fit the bridge's nonce.
        MDMProvider replaying = new MDMProvider("MDM-ON") {
            @Override
            public Bundle getPolicyBundle(byte[] nonce) {
                return super.getPolicyBundle(new byte[nonce.length]);
            }
        };
        assertFalse(verify(app, replaying, new byte[][]{replaying.getCertificate()}).good);
    }

    @Test
    public void registrationReachesTheProvider() throws Exception {
        App app = App.start();
        MDMProvider provider = new MDMProvider("MDM-ON");
        shadowOf(app.activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(MDM_PACKAGE, "com.solmetro.gt.MDMProvider.MDMProvider"), provider);
        MdmBridge.getInstance().setContext(app.activity.getApplication());
        // The three strings must reach the provider unchanged and in this order, as a single
        // recorded event.
        MdmBridge.getInstance().startRegistration("user@example.com", "Solmetro", "Secure App", MDM_PACKAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, provider.getEvents().size());
        assertArrayEquals(new String[]{"user@example.com", "Solmetro", "Secure App"}, provider.getEvents().get(0));
    }
}
