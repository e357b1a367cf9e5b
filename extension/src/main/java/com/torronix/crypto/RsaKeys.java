/*
 * Builds an RSA public key from a modulus and exponent that are each given as a base64url string.
 */
package com.torronix.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

public final class RsaKeys {

    /**
     * Uses the URL-safe Base64 alphabet; input that is not valid base64 makes decode throw
     * IllegalArgumentException.
     */
    private static final Base64.Decoder decoder = Base64.getUrlDecoder();

    public static RSAPublicKey create(String modulus, String exponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(decodeUnsigned(modulus), decodeUnsigned(exponent));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
    }

    private static BigInteger decodeUnsigned(String encodedValue) {
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80
        // or above does not make the value negative.
        return new BigInteger(1, decoder.decode(encodedValue));
    }
}
