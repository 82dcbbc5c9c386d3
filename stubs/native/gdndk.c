/*
 * Stand-in for the runtime's native library "gdndk" (the runtime is not part of this project):
 * the natives that GTInit and GTCrypto declare, doing real crypto with OpenSSL's libcrypto.
 * Keys are RSA: public keys as DER SubjectPublicKeyInfo, private keys as DER PKCS#8; certificates
 * as Base64 of DER X.509; signatures are SHA-256 with RSA (PKCS#1 v1.5).
 */
#include <jni.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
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
    PKCS8_PRIV_KEY_INFO *pkcs8 = EVP_PKEY2PKCS8(key);
    unsigned char *der = NULL;
    int length = i2d_PKCS8_PRIV_KEY_INFO(pkcs8, &der);
    (*env)->SetObjectArrayElement(env, keyPair, 0, public_key_der(env, key));
    (*env)->SetObjectArrayElement(env, keyPair, 1, to_java(env, der, length));
    OPENSSL_free(der);
    PKCS8_PRIV_KEY_INFO_free(pkcs8);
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
