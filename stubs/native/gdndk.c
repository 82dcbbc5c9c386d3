/*
 * Stand-in for the runtime's native library "gdndk" (the runtime is not part of this project):
 * the natives that GTInit, GTCrypto, GTContainerCrypto and InterDeviceSSPProtocol declare, doing
 * real crypto with OpenSSL's libcrypto.
 * GTCrypto's keys are RSA: public keys as DER SubjectPublicKeyInfo, private keys as DER PKCS#8;
 * certificates as Base64 of DER X.509; signatures are SHA-256 with RSA (PKCS#1 v1.5).
 * GTContainerCrypto's keys are P-521 in the same encodings; its derived key is SHA-256 of the ECDH
 * secret. Its signatures and derived keys, and the pairing's commitments, validation code and link
 * key, are HMAC-SHA256 over their inputs, each input preceded by its length (4 bytes, big-endian).
 * Encrypted data is AES-CCM: nonce length (1 byte), nonce, ciphertext, 16-byte tag.
 */
#include <jni.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define NONCE_LENGTH 32

static void throw_state(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, int length) {
    if (length < 0) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) data);
    return out;
}

/* A copy of the Java bytes; free it with OPENSSL_free. */
static unsigned char *from_java(JNIEnv *env, jbyteArray in, long *length) {
    *length = (*env)->GetArrayLength(env, in);
    unsigned char *bytes = OPENSSL_malloc(*length + 1);
    (*env)->GetByteArrayRegion(env, in, 0, (jsize) *length, (jbyte *) bytes);
    return bytes;
}

static EVP_PKEY *public_key(JNIEnv *env, jbyteArray der) {
    long length;
    unsigned char *bytes = from_java(env, der, &length);
    const unsigned char *at = bytes;
    EVP_PKEY *key = d2i_PUBKEY(NULL, &at, length);
    OPENSSL_free(bytes);
    return key;
}

static EVP_PKEY *private_key(JNIEnv *env, jbyteArray der) {
    long length;
    unsigned char *bytes = from_java(env, der, &length);
    const unsigned char *at = bytes;
    EVP_PKEY *key = d2i_AutoPrivateKey(NULL, &at, length);
    OPENSSL_free(bytes);
    return key;
}

static jbyteArray public_key_der(JNIEnv *env, EVP_PKEY *key) {
    unsigned char *der = NULL;
    int length = i2d_PUBKEY(key, &der);
    jbyteArray out = to_java(env, der, length);
    OPENSSL_free(der);
    return out;
}

static jbyteArray private_key_der(JNIEnv *env, EVP_PKEY *key) {
    PKCS8_PRIV_KEY_INFO *pkcs8 = EVP_PKEY2PKCS8(key);
    unsigned char *der = NULL;
    int length = i2d_PKCS8_PRIV_KEY_INFO(pkcs8, &der);
    jbyteArray out = to_java(env, der, length);
    OPENSSL_free(der);
    PKCS8_PRIV_KEY_INFO_free(pkcs8);
    return out;
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_GTInit_initGTCrypto(JNIEnv *env, jclass cls) {
    if (!OPENSSL_init_crypto(0, NULL)) {
        throw_state(env, "libcrypto did not initialize");
    }
}

/* The runtime's event dispatcher and logger threads have no work in this stand-in. */
JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_GTInit_startEventDispatcher(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_GTInit_startSimpleLogger(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_crypto_GTCrypto__1generateKeyPair(
        JNIEnv *env, jclass cls, jobjectArray keyPair, jint bits) {
    EVP_PKEY *key = EVP_RSA_gen((unsigned int) bits);
    if (key == NULL) {
        throw_state(env, "key pair generation failed");
        return;
    }
    (*env)->SetObjectArrayElement(env, keyPair, 0, public_key_der(env, key));
    (*env)->SetObjectArrayElement(env, keyPair, 1, private_key_der(env, key));
    EVP_PKEY_free(key);
}

/* Adds the "key=value" parts of a DN such as "CN=App, O=Solmetro" to name. */
static int add_dn(X509_NAME *name, const char *dn) {
    char copy[1024];
    strncpy(copy, dn, sizeof copy - 1);
    copy[sizeof copy - 1] = '\0';
    char *save = NULL;
    for (char *part = strtok_r(copy, ",", &save); part != NULL; part = strtok_r(NULL, ",", &save)) {
        while (*part == ' ') {
            part++;
        }
        char *value = strchr(part, '=');
        if (value == NULL) {
            return 0;
        }
        *value++ = '\0';
        if (!X509_NAME_add_entry_by_txt(name, part, MBSTRING_UTF8, (unsigned char *) value, -1, -1, 0)) {
            return 0;
        }
    }
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_crypto_GTCrypto__1generateSelfSignedCertB64(
        JNIEnv *env, jclass cls, jobjectArray keyPair, jint version, jint serial, jstring dn) {
    EVP_PKEY *pub = public_key(env, (jbyteArray) (*env)->GetObjectArrayElement(env, keyPair, 0));
    EVP_PKEY *priv = private_key(env, (jbyteArray) (*env)->GetObjectArrayElement(env, keyPair, 1));
    const char *dnText = (*env)->GetStringUTFChars(env, dn, NULL);
    X509 *cert = X509_new();
    X509_NAME *name = X509_NAME_new();
    jbyteArray out = NULL;
    if (pub != NULL && priv != NULL && add_dn(name, dnText)
            && X509_set_version(cert, version - 1)
            && ASN1_INTEGER_set(X509_get_serialNumber(cert), serial)
            && X509_gmtime_adj(X509_getm_notBefore(cert), 0)
            && X509_gmtime_adj(X509_getm_notAfter(cert), 365L * 24 * 3600)
            && X509_set_pubkey(cert, pub) && X509_set_subject_name(cert, name) && X509_set_issuer_name(cert, name)
            && X509_sign(cert, priv, EVP_sha256()) > 0) {
        unsigned char *der = NULL;
        int length = i2d_X509(cert, &der);
        unsigned char *b64 = OPENSSL_malloc(4 * ((length + 2) / 3) + 1);
        out = to_java(env, b64, EVP_EncodeBlock(b64, der, length));
        OPENSSL_free(b64);
        OPENSSL_free(der);
    } else {
        throw_state(env, "certificate generation failed");
    }
    (*env)->ReleaseStringUTFChars(env, dn, dnText);
    X509_NAME_free(name);
    X509_free(cert);
    EVP_PKEY_free(pub);
    EVP_PKEY_free(priv);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_crypto_GTCrypto__1sign(
        JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key) {
    EVP_PKEY *priv = private_key(env, key);
    if (priv == NULL) {
        throw_state(env, "private key cannot be read");
        return NULL;
    }
    long length;
    unsigned char *bytes = from_java(env, data, &length);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    size_t signatureLength = EVP_PKEY_get_size(priv);
    unsigned char *signature = OPENSSL_malloc(signatureLength);
    jbyteArray out = NULL;
    if (EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, priv) == 1
            && EVP_DigestSign(ctx, signature, &signatureLength, bytes, (size_t) length) == 1) {
        out = to_java(env, signature, (int) signatureLength);
    } else {
        throw_state(env, "signing failed");
    }
    OPENSSL_free(signature);
    OPENSSL_free(bytes);
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(priv);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_solmetro_gt_ndkproxy_crypto_GTCrypto__1verify(
        JNIEnv *env, jclass cls, jbyteArray data, jbyteArray signature, jbyteArray key) {
    EVP_PKEY *pub = public_key(env, key);
    if (pub == NULL) {
        return JNI_FALSE;
    }
    long dataLength, signatureLength;
    unsigned char *bytes = from_java(env, data, &dataLength);
    unsigned char *sig = from_java(env, signature, &signatureLength);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, pub) == 1
            && EVP_DigestVerify(ctx, sig, (size_t) signatureLength, bytes, (size_t) dataLength) == 1;
    OPENSSL_free(bytes);
    OPENSSL_free(sig);
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(pub);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_crypto_GTCrypto__1generateNonce(JNIEnv *env, jclass cls) {
    unsigned char nonce[NONCE_LENGTH];
    if (RAND_bytes(nonce, sizeof nonce) != 1) {
        throw_state(env, "no random bytes");
        return NULL;
    }
    return to_java(env, nonce, sizeof nonce);
}

/* The public key (DER) of a Base64 certificate, or null when it is not one. */
JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_crypto_GTCrypto__1extractPublicKey(
        JNIEnv *env, jclass cls, jbyteArray certificate) {
    long length;
    unsigned char *b64 = from_java(env, certificate, &length);
    unsigned char *der = OPENSSL_malloc(3 * (length / 4) + 3);
    int derLength = length % 4 == 0 ? EVP_DecodeBlock(der, b64, (int) length) : -1;
    for (long i = length - 1; derLength > 0 && i >= 0 && b64[i] == '='; i--) {
        derLength--;
    }
    const unsigned char *at = der;
    X509 *cert = derLength > 0 ? d2i_X509(NULL, &at, derLength) : NULL;
    jbyteArray out = NULL;
    if (cert != NULL) {
        EVP_PKEY *key = X509_get0_pubkey(cert);
        out = key != NULL ? public_key_der(env, key) : NULL;
        X509_free(cert);
    }
    OPENSSL_free(der);
    OPENSSL_free(b64);
    return out;
}

JNIEXPORT jint JNICALL Java_com_solmetro_gt_ndkproxy_crypto_GTCrypto__1randomNumber32Bits(JNIEnv *env, jclass cls) {
    int32_t value;
    if (RAND_bytes((unsigned char *) &value, sizeof value) != 1) {
        throw_state(env, "no random bytes");
    }
    return value;
}

#define MAC_LENGTH 32
#define TAG_LENGTH 16
#define RANDOM_NONCE_LENGTH 12

/* GTContainerCrypto and InterDeviceSSPProtocol keep their results in byte[] fields the Java side reads. */
static void set_bytes(JNIEnv *env, jobject self, const char *field, jbyteArray value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), field, "[B");
    (*env)->SetObjectField(env, self, id, value);
}

/* The input of a MAC: each part preceded by its length; a null part marks the input missing. */
struct input {
    unsigned char *bytes;
    size_t length;
    int missing;
};

static void add_bytes(struct input *in, const void *part, size_t length) {
    in->bytes = OPENSSL_realloc(in->bytes, in->length + 4 + length);
    for (int shift = 24; shift >= 0; shift -= 8) {
        in->bytes[in->length++] = (unsigned char) (length >> shift);
    }
    memcpy(in->bytes + in->length, part, length);
    in->length += length;
}

static void add_array(JNIEnv *env, struct input *in, jbyteArray part) {
    if (part == NULL) {
        in->missing = 1;
        return;
    }
    long length;
    unsigned char *bytes = from_java(env, part, &length);
    add_bytes(in, bytes, (size_t) length);
    OPENSSL_free(bytes);
}

static void add_string(JNIEnv *env, struct input *in, jstring part) {
    if (part == NULL) {
        in->missing = 1;
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, part, NULL);
    add_bytes(in, text, strlen(text));
    (*env)->ReleaseStringUTFChars(env, part, text);
}

/* HMAC-SHA256 of the input keyed with key into out; 0 when the key or a part is missing. Frees the input. */
static int mac(JNIEnv *env, jbyteArray key, struct input *in, unsigned char *out) {
    int ok = 0;
    if (key != NULL && !in->missing) {
        long length;
        unsigned char *bytes = from_java(env, key, &length);
        ok = HMAC(EVP_sha256(), bytes, (int) length, in->bytes, in->length, out, NULL) != NULL;
        OPENSSL_clear_free(bytes, (size_t) length);
    }
    OPENSSL_free(in->bytes);
    return ok;
}

/* The MAC of the input into the field: 0, or -1 when an input is missing. */
static jint store_mac(JNIEnv *env, jobject self, const char *field, jbyteArray key, struct input *in) {
    unsigned char out[MAC_LENGTH];
    if (!mac(env, key, in, out)) {
        return -1;
    }
    set_bytes(env, self, field, to_java(env, out, MAC_LENGTH));
    return 0;
}

static const EVP_CIPHER *aes_ccm(long keyLength) {
    return keyLength == 16 ? EVP_aes_128_ccm() : keyLength == 24 ? EVP_aes_192_ccm()
            : keyLength == 32 ? EVP_aes_256_ccm() : NULL;
}

/* AES-CCM encryption of data with key (16, 24 or 32 bytes) and nonce (7 to 13 bytes), or null. */
static jbyteArray seal(JNIEnv *env, jbyteArray data, jbyteArray key, const unsigned char *nonce, int nonceLength) {
    if (data == NULL || key == NULL || nonceLength < 7 || nonceLength > 13) {
        return NULL;
    }
    long length, keyLength;
    unsigned char *plain = from_java(env, data, &length);
    unsigned char *secret = from_java(env, key, &keyLength);
    int sealedLength = 1 + nonceLength + (int) length + TAG_LENGTH, written;
    unsigned char *sealed = OPENSSL_malloc(sealedLength);
    unsigned char *body = sealed + 1 + nonceLength;
    sealed[0] = (unsigned char) nonceLength;
    memcpy(sealed + 1, nonce, nonceLength);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jbyteArray out = NULL;
    if (aes_ccm(keyLength) != NULL && EVP_EncryptInit_ex(ctx, aes_ccm(keyLength), NULL, NULL, NULL)
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_SET_IVLEN, nonceLength, NULL)
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_SET_TAG, TAG_LENGTH, NULL)
            && EVP_EncryptInit_ex(ctx, NULL, NULL, secret, nonce)
            && EVP_EncryptUpdate(ctx, body, &written, plain, (int) length)
            && EVP_EncryptFinal_ex(ctx, body + written, &written)
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_GET_TAG, TAG_LENGTH, body + length)) {
        out = to_java(env, sealed, sealedLength);
    }
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_free(sealed);
    OPENSSL_clear_free(secret, (size_t) keyLength);
    OPENSSL_free(plain);
    return out;
}

/* The data seal made, or null when the key is not the one it was made with or a byte changed. */
static jbyteArray unseal(JNIEnv *env, jbyteArray data, jbyteArray key) {
    if (data == NULL || key == NULL) {
        return NULL;
    }
    long length, keyLength;
    unsigned char *sealed = from_java(env, data, &length);
    unsigned char *secret = from_java(env, key, &keyLength);
    int nonceLength = length > 0 ? sealed[0] : 0, written;
    long plainLength = length - 1 - nonceLength - TAG_LENGTH;
    unsigned char *plain = OPENSSL_malloc(plainLength > 0 ? plainLength : 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jbyteArray out = NULL;
    if (nonceLength >= 7 && nonceLength <= 13 && plainLength >= 0 && aes_ccm(keyLength) != NULL
            && EVP_DecryptInit_ex(ctx, aes_ccm(keyLength), NULL, NULL, NULL)
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_SET_IVLEN, nonceLength, NULL)
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_SET_TAG, TAG_LENGTH, sealed + length - TAG_LENGTH)
            && EVP_DecryptInit_ex(ctx, NULL, NULL, secret, sealed + 1)
            && EVP_DecryptUpdate(ctx, plain, &written, sealed + 1 + nonceLength, (int) plainLength) > 0) {
        out = to_java(env, plain, (int) plainLength);
    }
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_clear_free(plain, plainLength > 0 ? (size_t) plainLength : 1);
    OPENSSL_clear_free(secret, (size_t) keyLength);
    OPENSSL_free(sealed);
    return out;
}

JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_initWithP521(JNIEnv *env, jobject self) {
    EVP_PKEY *key = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-521");
    if (key == NULL) {
        throw_state(env, "key pair generation failed");
        return;
    }
    set_bytes(env, self, "_publicKey", public_key_der(env, key));
    set_bytes(env, self, "_privateKey", private_key_der(env, key));
    EVP_PKEY_free(key);
}

/* ECDH of the own private key with the other container's public key; _derivedKey is SHA-256 of the secret. */
JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_setRemotePublic521(
        JNIEnv *env, jobject self, jbyteArray remotePublicKey, jbyteArray myPrivateKey) {
    EVP_PKEY *peer = remotePublicKey != NULL ? public_key(env, remotePublicKey) : NULL;
    EVP_PKEY *priv = private_key(env, myPrivateKey);
    EVP_PKEY_CTX *ctx = priv != NULL ? EVP_PKEY_CTX_new(priv, NULL) : NULL;
    unsigned char secret[66], derived[MAC_LENGTH];
    size_t length = sizeof secret;
    if (peer != NULL && ctx != NULL && EVP_PKEY_derive_init(ctx) == 1 && EVP_PKEY_derive_set_peer(ctx, peer) == 1
            && EVP_PKEY_derive(ctx, secret, &length) == 1
            && EVP_Digest(secret, length, derived, NULL, EVP_sha256(), NULL)) {
        set_bytes(env, self, "_derivedKey", to_java(env, derived, MAC_LENGTH));
    } else {
        throw_state(env, "key agreement failed");
    }
    OPENSSL_cleanse(secret, sizeof secret);
    OPENSSL_cleanse(derived, sizeof derived);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(priv);
}

/* Deterministic: the receiver verifies by computing it again. */
JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_signData(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray data) {
    struct input in = {0};
    unsigned char out[MAC_LENGTH];
    add_array(env, &in, data);
    return mac(env, key, &in, out) ? to_java(env, out, MAC_LENGTH) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_nativeDeriveKeyFromDHSharedKey(
        JNIEnv *env, jobject self, jstring hash, jbyteArray derivedKey) {
    struct input in = {0};
    unsigned char out[MAC_LENGTH];
    add_string(env, &in, hash);
    return mac(env, derivedKey, &in, out) ? to_java(env, out, MAC_LENGTH) : NULL;
}

/* With a fresh random nonce. */
JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_encryptDataUsingDerivedKey(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray derivedKey) {
    unsigned char nonce[RANDOM_NONCE_LENGTH];
    return RAND_bytes(nonce, sizeof nonce) == 1 ? seal(env, data, derivedKey, nonce, sizeof nonce) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_decryptDataUsingDerivedKey(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray derivedKey) {
    return unseal(env, data, derivedKey);
}

/* The nonce is the string's bytes (InterDeviceConnection gives a nine-digit counter). */
JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_encryptDataUsingCCM(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray key, jstring nonce) {
    if (nonce == NULL) {
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, nonce, NULL);
    jbyteArray out = seal(env, data, key, (const unsigned char *) text, (int) strlen(text));
    (*env)->ReleaseStringUTFChars(env, nonce, text);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmetro_gt_ndkproxy_icc_GTContainerCrypto_decryptDataUsingCCM(
        JNIEnv *env, jobject self, jbyteArray data, jbyteArray key) {
    return unseal(env, data, key);
}

/* The pairing keeps no native state: each step's result goes into the object's fields. */
JNIEXPORT void JNICALL Java_com_solmetro_gt_ndkproxy_icc_InterDeviceSSPProtocol_nativeInit(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_solmetro_gt_ndkproxy_icc_InterDeviceSSPProtocol_generateLocalRandomNonce(
        JNIEnv *env, jobject self) {
    unsigned char nonce[NONCE_LENGTH];
    if (RAND_bytes(nonce, sizeof nonce) != 1) {
        return -1;
    }
    set_bytes(env, self, "mLocalActivationRandomNonce", to_java(env, nonce, sizeof nonce));
    return 0;
}

/* The MAC of both public keys keyed with the nonce of the side that commits. */
JNIEXPORT jint JNICALL Java_com_solmetro_gt_ndkproxy_icc_InterDeviceSSPProtocol_nativeComputeCommitment(
        JNIEnv *env, jobject self, jbyteArray localKey, jbyteArray remoteKey, jbyteArray localNonce) {
    struct input in = {0};
    add_array(env, &in, localKey);
    add_array(env, &in, remoteKey);
    return store_mac(env, self, "mCommitment", localNonce, &in);
}

/* Six decimal digits (leading zeros left to the Java side) of the MAC of keys and nonces. */
JNIEXPORT jint JNICALL Java_com_solmetro_gt_ndkproxy_icc_InterDeviceSSPProtocol_nativeCalculateValidationCode(
        JNIEnv *env, jobject self, jbyteArray localKey, jbyteArray remoteKey, jbyteArray localNonce,
        jbyteArray remoteNonce) {
    struct input in = {0};
    unsigned char out[MAC_LENGTH];
    add_array(env, &in, localKey);
    add_array(env, &in, remoteKey);
    add_array(env, &in, remoteNonce);
    if (!mac(env, localNonce, &in, out)) {
        return -1;
    }
    unsigned long value = 0;
    for (int i = 0; i < 4; i++) {
        value = value << 8 | out[i];
    }
    char code[8];
    int length = snprintf(code, sizeof code, "%lu", value % 1000000);
    set_bytes(env, self, "mValidationCode", to_java(env, (unsigned char *) code, length));
    return 0;
}

/* Keyed with the derived key; the initiator flag only says whose commitment this is. */
JNIEXPORT jint JNICALL Java_com_solmetro_gt_ndkproxy_icc_InterDeviceSSPProtocol_nativeCalculateDHCommitment(
        JNIEnv *env, jobject self, jbyteArray derivedKey, jbyteArray localNonce, jbyteArray remoteNonce,
        jstring localId, jstring remoteId, jboolean isInitiator) {
    struct input in = {0};
    add_array(env, &in, localNonce);
    add_array(env, &in, remoteNonce);
    add_string(env, &in, localId);
    add_string(env, &in, remoteId);
    return store_mac(env, self, isInitiator ? "mDHCommitment" : "mRemoteCalculatedDHCommitment", derivedKey, &in);
}

JNIEXPORT jint JNICALL Java_com_solmetro_gt_ndkproxy_icc_InterDeviceSSPProtocol_nativeCalculateLinkKey(
        JNIEnv *env, jobject self, jbyteArray derivedKey, jbyteArray localNonce, jbyteArray remoteNonce,
        jstring localId, jstring remoteId) {
    struct input in = {0};
    add_bytes(&in, "link key", 8);
    add_array(env, &in, localNonce);
    add_array(env, &in, remoteNonce);
    add_string(env, &in, localId);
    add_string(env, &in, remoteId);
    return store_mac(env, self, "mLinkKey", derivedKey, &in);
}
