/*
 * Supplies one RSA public key for injection. The key is built once in the constructor by RsaKeys
 * from the modulus and exponent strings that KeyMaterial provides, and get returns that same
 * instance each time. A construction failure surfaces as the checked algorithm or key-spec
 * exception.
 */
package com.torronix.maven.common.security;

import com.google.inject.Provider;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.rsa.RsaKeys;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

@BuildScoped
public class PublicKeyProvider implements Provider<RSAPublicKey> {

    private final RSAPublicKey publicKey;

    public PublicKeyProvider() throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.publicKey = RsaKeys.create(KeyMaterial.getModulus(), KeyMaterial.getPublicExponent());
    }

    public RSAPublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public RSAPublicKey get() {
        return getPublicKey();
    }
}
