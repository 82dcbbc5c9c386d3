package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Arrays;

/**
 * Container-container cryptography functionality of Good Dynamics
 * 
 */
public final class GTContainerCrypto {
  private static String TAG = "GTContainerCrypto";
  /**
   * Apart from the null/zero-fill of _privateKey and the assignment of _remotePublicKey, no Java
   * code here writes these fields. Any other values come from the native methods.
   */
  private byte[]        _privateKey;
  private byte[]        _publicKey;
  private byte[]        _remotePublicKey;
  private byte[]        _derivedKey;
  @SuppressWarnings("unused")
  private byte[]        _sharedKey;

  /**
   * sets up the crypto to use P-521 Elliptical Curve
   */
  public GTContainerCrypto() {
    // Native call; the GT library must already be loaded, or construction throws
    // UnsatisfiedLinkError.
    this.initWithP521();
  }

  final native void initWithP521();

  /**
   * Sets the Public Key from the other container
   * 
   * @param aRemotePublicKey - public key from the other container
   * @throws Exception - if public key has been provided previously
   */
  public final void setRemotePublicKey(byte[] aRemotePublicKey) throws Exception {
    GTLog.log(16, TAG, "setRemotePublicKey IN\n");
    // A non-null private key is the once-only guard. It is wiped after first use, so a second call
    // throws. If native init leaves it null, the first call throws too.
    if (this._privateKey != null) {
      // Stores the caller's array reference; the getter returns a clone.
      this._remotePublicKey = aRemotePublicKey;
      this.setRemotePublic521(aRemotePublicKey, this._privateKey);
      // Zero-filled before being dropped so the private key bytes do not stay in the array.
      Arrays.fill(this._privateKey, (byte) 0);
      GTLog.log(16, TAG, "setRemotePublicKey() -- nullifying...\n");
      this._privateKey = null;
      GTLog.log(16, TAG, "setRemotePublicKey OUT\n");
    } else {
      throw new Exception("Remote public key can be set only once");
    }

  }

  final native void setRemotePublic521(byte[] aRemotePublicKey, byte[] aMyPrivateKey);

  /**
   * 
   * @return The public Key
   */
  public final byte[] getPublicKey() {
    // Returns a copy so callers cannot change the internal array.
    return this._publicKey == null ? null : this._publicKey.clone();
  }

  /**
   * 
   * @return The Public key of the other container set by {@link #setRemotePublicKey} method
   */
  public final byte[] getRemotePublicKey() {
    return this._remotePublicKey == null ? null : this._remotePublicKey.clone();
  }

  /**
   * 
   * @return The Derived Key
   */
  public final byte[] getDerivedKey() {
    return this._derivedKey == null ? null : this._derivedKey.clone();
  }

  /**
   * The identity both containers share once they have exchanged public keys: the derived key, in
   * Base64.
   *
   * @return String - the identity, or null before the remote public key is set
   */
  public final String getContainerIdentity() {
    return this._derivedKey == null ? null : Base64.encodeToString(this._derivedKey, Base64.DEFAULT);
  }

  /**
   * Generate a signature from public key;
   * 
   * @param hashKey
   * @return String - the signature
   */
  public final String createPublicKeySignature(String hashKey) {
    GTLog.log(16, TAG, "createPublicKeySignature\n");
    if (this._publicKey == null) {
      return null;
    }
    // The own public key is the signing key, and the Base64-decoded hashKey is the data. Flag 0 is
    // DEFAULT: decoding rejects malformed input with IllegalArgumentException, and encoding wraps
    // lines and appends a newline.
    return Base64.encodeToString(signData(this._publicKey, Base64.decode(hashKey, Base64.DEFAULT)), Base64.DEFAULT);
  }

  /**
   * Generate a signature with any hash key;
   * 
   * @param hashKey
   * @param signingKey
   * @return String - the signature in Base64
   */
  public final String createSignature(String hashKey, byte[] signingKey) {
    GTLog.log(16, TAG, "createSignature\n");
    if (signingKey == null) {
      return null;
    }

    // Here signingKey is the key and the decoded hashKey is the data. A null key returns null rather
    // than a signature.
    return Base64.encodeToString(signData(signingKey, Base64.decode(hashKey, Base64.DEFAULT)), Base64.DEFAULT);
  }

  /**
   * Generate a signature with any hash key of byte array;
   * 
   * @param bytetoSign
   * @param signingKey
   * @return String - the signature in Base64
   */
  public final String createByteSignature(byte[] bytetoSign, byte[] signingKey) {
    GTLog.log(16, TAG, "createSignature byteArray\n");
    if (signingKey == null) {
      return null;
    }

    // The data is used as given, without Base64 decoding.
    return Base64.encodeToString(signData(signingKey, bytetoSign), Base64.DEFAULT);
  }

  
  /**
   * Generate a signature from the signing and data;
   * 
   * @param key - the signing key
   * @param data - the data to be signed
   * @return byte[] - the signed data as bytes
   */
  public final native byte[] signData(byte[] key, byte[] data);

  /**
   * Verify a signature.
   * 
   * @param signedData   The signature data
   * @param key 
   * @param data    
   * @return boolean indicating whether the signature of data using the hash key matches the signed data
   */
  public final boolean verifyRemoteSignature(String signedData, byte[] key, String data) {
    GTLog.log(16, TAG, " verifyRemoteSignature\n");
    // Verification recomputes signData and compares bytes. It matches only if signData yields
    // identical output for the same key and data.
    byte[] new_signature = signData(key, Base64.decode(data, Base64.DEFAULT));
    boolean comparison = Arrays.equals(new_signature, Base64.decode(signedData, Base64.DEFAULT));
    GTLog.log(16, TAG, " verifyRemoteSignature comparison =" + comparison + "\n");
    return comparison;
  }
  
  
  /**
   * Verify a signature.
   * 
   * @param signedData   The signature data
   * @param key 
   * @param data    
   * @return boolean indicating whether the signature of data using the hash key matches the signed data
   */
  public final boolean verifySignature(String signedData, byte[] key, byte[] data) {
    GTLog.log(16, TAG, " verifySignature byte\n");
    byte[] new_signature = signData(key, data);
    boolean comparison = Arrays.equals(new_signature, Base64.decode(signedData, Base64.DEFAULT));
    GTLog.log(16, TAG, " verifySignature byte comparison =" + comparison + "\n");
    return comparison;
  }


  /**
   * Derives a key from the DH derived key and the given hash
   * 
   * @param hash
   *          The DH Hash key
   * @return byte[] the newly derived key
   */
  public final byte[] deriveKeyFromDHSharedKey(String hash) {
    GTLog.log(16, TAG, "deriveKeyFromDHSharedKey\n");
    // Returns null until a derived key exists.
    if (this._derivedKey == null) {
      return null;
    }
    // Passes the internal array itself, not a copy.
    return this.nativeDeriveKeyFromDHSharedKey(hash, this._derivedKey);
  }

  public final native byte[] nativeDeriveKeyFromDHSharedKey(String hash, byte[] _derivedKey);

  /**
   * Uses the derived key to encrypt the data
   * @param derivedKey The derived key
   * @param dataToEncrypt  The original data
   * @return byte[] the original data encoded with the derived key
   */
  public final native byte[] encryptDataUsingDerivedKey(byte[] dataToEncrypt, byte[] derivedKey);

  /**
   * Uses the derived key to decrypt the encoded data
   * @param derivedKey The derived key
   * @param dataToDecrypt - data to decrypt
   * @return byte[] decoded original data
   */
  public final native byte[] decryptDataUsingDerivedKey(byte[] dataToDecrypt, byte[] derivedKey);

  /**
   * 
   * @param dataToEncrypt Original Data as bytes to be encrypted
   * @param aesKey key to encrypt the data
   * @param nonceInBase64 - number only used once
   * @return byte[] encoded data with the provided key and nonce
   */
  public final native byte[] encryptDataUsingCCM(byte[] dataToEncrypt, byte[] aesKey, String nonceInBase64);

  /**
   * Decodes data encoded using CCM
   * @param data
   * @param derivedKey
   * @return byte[] decoded data with the derived key
   */
  public final native byte[] decryptDataUsingCCM(byte[] data, byte[] derivedKey);

}
