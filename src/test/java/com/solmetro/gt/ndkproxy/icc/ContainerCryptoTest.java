/*
 * Runs the native container crypto and pairing protocol against itself, with separate instances
 * standing for the two devices and, in one test, a third between them. Each test calls App.start()
 * first so the runtime's library is loaded. It covers DH key agreement and the derived key,
 * direction-keyed CCM, and signatures over the link key and a sequence number. It also checks that
 * both pairing sides reach the same code and link key, and that a swapped key or nonce breaks the
 * commitments.
 */
package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.solmetro.gd.cordova.example.App;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The container crypto and pairing natives (the runtime's library, loaded by the app's start). */
@RunWith(RobolectricTestRunner.class)
public class ContainerCryptoTest {

    @Test
    public void twoContainersShareKeysEncryptionAndSignatures() throws Exception {
        App.start();
        GTContainerCrypto a = new GTContainerCrypto();
        GTContainerCrypto b = new GTContainerCrypto();
        a.setRemotePublicKey(b.getPublicKey());
        b.setRemotePublicKey(a.getPublicKey());
        // Each side is given the other's public key, and both derive the same key.
        assertArrayEquals(a.getDerivedKey(), b.getDerivedKey());

        // a connection request under the derived key, as IccMessageUtil.decryptWithAuthKey opens it
        byte[] request = "{\"authKey\":\"c2VjcmV0\"}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = a.encryptDataUsingDerivedKey(request, a.getDerivedKey());
        assertArrayEquals(request, b.decryptDataUsingDerivedKey(sealed, b.getDerivedKey()));
        // Flipping one middle bit makes decryption return null rather than altered plaintext.
        sealed[sealed.length / 2] ^= 1;
        assertNull(b.decryptDataUsingDerivedKey(sealed, b.getDerivedKey()));

        // InterDeviceConnection: a's sending key (local + remote) is b's receiving key (remote + local)
        byte[] sendKey = a.deriveKeyFromDHSharedKey(new String(a.getPublicKey()) + new String(a.getRemotePublicKey()));
        byte[] receiveKey = b.deriveKeyFromDHSharedKey(new String(b.getRemotePublicKey()) + new String(b.getPublicKey()));
        byte[] data = "attachment".getBytes(StandardCharsets.UTF_8);
        byte[] first = a.encryptDataUsingCCM(data, sendKey, "000000000");
        // Different third arguments give different ciphertexts for the same data and key.
        byte[] second = a.encryptDataUsingCCM(data, sendKey, "000000001");
        assertFalse(java.util.Arrays.equals(first, second));
        assertArrayEquals(data, b.decryptDataUsingCCM(second, receiveKey));
        // With the key order reversed, b's own sending key, the open fails, so the two directions'
        // keys differ.
        assertNull(b.decryptDataUsingCCM(first, b.deriveKeyFromDHSharedKey(
                new String(b.getPublicKey()) + new String(b.getRemotePublicKey()))));
        second[second.length - 1] ^= 1;
        // Flipping the last bit makes CCM decryption return null.
        assertNull(b.decryptDataUsingCCM(second, receiveKey));

        // the public-key signature over the link key, checked with the sender's public key
        String linkKey = Base64.encodeToString("link key of the pair".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String keySignature = a.createPublicKeySignature(linkKey);
        assertTrue(b.verifyRemoteSignature(keySignature, b.getRemotePublicKey(), linkKey));
        // Verifying against b's own public key instead of a's fails.
        assertFalse(b.verifyRemoteSignature(keySignature, b.getPublicKey(), linkKey));
        // the sequence-number signature keyed with the link key
        byte[] sequence = {0, 0, 1, 2};
        String sequenceSignature = a.createByteSignature(sequence, Base64.decode(linkKey, Base64.DEFAULT));
        assertTrue(b.verifySignature(sequenceSignature, Base64.decode(linkKey, Base64.DEFAULT), sequence));
        // Changing the last byte, 2 to 3, breaks the signature.
        sequence[3] = 3;
        assertFalse(b.verifySignature(sequenceSignature, Base64.decode(linkKey, Base64.DEFAULT), sequence));
    }

    @Test
    public void anUnusableRemoteKeyLeavesNoDerivedKey() throws Exception {
        App.start();
        GTContainerCrypto crypto = new GTContainerCrypto();
        try {
            // An unusable remote key throws IllegalStateException with "key agreement failed".
            crypto.setRemotePublicKey("not a key".getBytes(StandardCharsets.US_ASCII));
            fail("accepted");
        } catch (IllegalStateException e) {
            assertEquals("key agreement failed", e.getMessage());
        }
        assertNull(crypto.getDerivedKey());
        // With no derived key, decryption of 40 zero bytes returns null rather than throwing.
        assertNull(crypto.decryptDataUsingDerivedKey(new byte[40], crypto.getDerivedKey()));
    }

    private static InterDeviceSSPProtocol side(String localId, String remoteId) {
        // Sets one side up with a DH key pair, a local nonce and both node ids.
        InterDeviceSSPProtocol side = new InterDeviceSSPProtocol();
        side.createDHContainer();
        side.generateLocalNonce();
        side.setLocalDeviceId(localId);
        side.setRemoteDeviceId(remoteId);
        return side;
    }

    @Test
    public void pairingGivesBothSidesTheSameCodeAndLinkKey() throws Exception {
        App.start();
        // as ActivationStateMachine runs it: a initiates, b answers with its key and commitment
        InterDeviceSSPProtocol a = side("node-a", "node-b");
        InterDeviceSSPProtocol b = side("node-b", "node-a");
        b.setRemoteDHPublicKey(a.getLocalDHPublicKey());
        // 0 means b's commitment over its key was computed.
        assertEquals(0, b.computeLocalCommitment());
        a.setRemoteDHPublicKey(b.getLocalDHPublicKey());
        a.setRemoteCommitment(b.getLocalCommitment());
        // Asked before the nonces are exchanged, calculateValidationCode returns -1.
        assertEquals(-1, a.calculateValidationCode(true));
        b.setRemoteRandomNonce(a.getLocalNonce());
        a.setRemoteRandomNonce(b.getLocalNonce());
        // a checks b's commitment against b's public key and nonce as received.
        assertTrue(a.confirmCommitment());

        assertEquals(0, b.calculateValidationCode(false));
        assertEquals(0, a.calculateValidationCode(true));
        // Six digits, and the same on both sides; the initiator passes true and the answerer
        // false.
        assertTrue(a.getValidationCode().matches("[0-9]{6}"));
        assertEquals(a.getValidationCode(), b.getValidationCode());

        assertEquals(0, a.computeDHCommitment());
        assertEquals(0, b.computeDHCommitment());
        b.setRemoteDHCommitment(a.getLocalDHCommitment());
        a.setRemoteDHCommitment(b.getLocalDHCommitment());
        // Each side's DH commitment must hold for the other, as must the link key that follows.
        assertTrue(a.confirmDHCommitment());
        assertTrue(b.confirmDHCommitment());
        assertEquals(0, a.calculateLinkKey(true));
        assertEquals(0, b.calculateLinkKey(false));
        assertEquals(a.getLinkKey(), b.getLinkKey());
    }

    @Test
    public void aSwappedKeyOrNonceIsCaught() throws Exception {
        App.start();
        InterDeviceSSPProtocol a = side("node-a", "node-b");
        InterDeviceSSPProtocol b = side("node-b", "node-a");
        // A third side whose key and nonce reach b in place of a's.
        InterDeviceSSPProtocol m = side("node-m", "node-b");
        // m's key reached b in place of a's: b's commitment does not hold for a
        b.setRemoteDHPublicKey(m.getLocalDHPublicKey());
        b.computeLocalCommitment();
        a.setRemoteDHPublicKey(b.getLocalDHPublicKey());
        a.setRemoteCommitment(b.getLocalCommitment());
        a.setRemoteRandomNonce(b.getLocalNonce());
        // b's commitment was made over m's key, so a's check against b's key and nonce fails.
        assertFalse(a.confirmCommitment());

        // another pair, where m's nonce reached b in place of a's: b's DH commitment does not hold for a
        InterDeviceSSPProtocol a2 = side("node-a", "node-b");
        InterDeviceSSPProtocol b2 = side("node-b", "node-a");
        b2.setRemoteDHPublicKey(a2.getLocalDHPublicKey());
        a2.setRemoteDHPublicKey(b2.getLocalDHPublicKey());
        b2.setRemoteRandomNonce(m.getLocalNonce());
        a2.setRemoteRandomNonce(b2.getLocalNonce());
        b2.computeDHCommitment();
        a2.setRemoteDHCommitment(b2.getLocalDHCommitment());
        // b2's DH commitment was computed with m's nonce, so a2's check fails.
        assertFalse(a2.confirmDHCommitment());
    }
}
