/*
 * Supplies the RSA public key, built once per instance from the modulus and exponent that
 * PublicKeyMaterial returns, both directly and as an injection Provider.
 */
package com.torronix.maven.common.entitlement;

import com.torronix.crypto.RsaKeys;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class PublicKeyProvider implements Provider<RSAPublicKey> {

    private final RSAPublicKey publicKey;

    public PublicKeyProvider() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Key construction errors propagate out of the constructor, so no instance exists without
        // a key.
        this.publicKey = RsaKeys.create(PublicKeyMaterial.getModulus(), PublicKeyMaterial.getPublicExponent());
    }

    public RSAPublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public RSAPublicKey get() {
        return getPublicKey();
    }
}
