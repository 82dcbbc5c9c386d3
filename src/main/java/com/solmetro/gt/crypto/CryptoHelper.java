/*
 * Thin static wrappers that pass signature verification, nonce generation and public-key
 * extraction straight to GTCrypto, adding no checks or state of their own.
 */
package com.solmetro.gt.crypto;

import com.solmetro.gt.ndkproxy.crypto.GTCrypto;

public final class CryptoHelper
{
    public static boolean verifySignature(byte[] rawData, byte[] signature, byte[] publicKey)
    {
        return GTCrypto.verify(rawData, signature, publicKey);
    }

    public static byte[] generateNonce()
    {
        return GTCrypto.generateNonce();
    }

    public static byte[] extractPublicKey(byte[] encodedCertificate)
    {
        return GTCrypto.extractPublicKey(encodedCertificate);
    }
}
