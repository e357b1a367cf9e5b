/*
 * Collects everything needed to sign a token request from a connection and its mTLS configuration.
 * That is the JWK signing key, the JWS algorithm, the host value to cover, the signature lifetime
 * and the client certificate headers. createConfig either loads the key from the configuration's
 * key managers or takes one that is passed in. It then derives the algorithm from that key and
 * splits the configured certificate header list into a leading certificate and the rest. Invalid
 * setups surface as IllegalArgumentException.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.maven.extension.internal.dep.com.nimbusds.jose.Algorithm;
import com.torronix.maven.extension.internal.dep.com.nimbusds.jose.JWSAlgorithm;
import com.torronix.maven.extension.internal.dep.com.nimbusds.jose.jwk.Curve;
import com.torronix.maven.extension.internal.dep.com.nimbusds.jose.jwk.ECKey;
import com.torronix.maven.extension.internal.dep.com.nimbusds.jose.jwk.JWK;
import com.torronix.maven.extension.internal.dep.com.nimbusds.jose.jwk.RSAKey;
import com.torronix.scan.agent.network.config.ServerConnection;
import com.torronix.scan.agent.network.config.tls.MtlsConfiguration;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

class SigningConfig {

    /**
     * Holds both halves of the key pair: the private key from the key manager and the public key
     * from the leaf certificate.
     */
    final JWK signingKey;
    final JWSAlgorithm algorithm;
    final String signatureHost;
    final Duration signatureValidity;
    final String clientCertHeader;
    final List<String> clientCertChain;

    SigningConfig(
        JWK signingKey,
        JWSAlgorithm algorithm,
        String signatureHost,
        Duration signatureValidity,
        String clientCertHeader,
        List<String> clientCertChain) {
        this.signingKey = signingKey;
        this.algorithm = algorithm;
        this.signatureHost = signatureHost;
        this.signatureValidity = signatureValidity;
        this.clientCertHeader = clientCertHeader;
        this.clientCertChain = clientCertChain;
    }

    static SigningConfig createConfig(ServerConnection connectionSpec, MtlsConfiguration mtlsConfiguration) {
        // Key loading runs on every call, so SignatureTokenSource, which builds a config for each
        // token request, reads the key managers each time.
        return createConfig(connectionSpec, mtlsConfiguration, loadSigningKey(mtlsConfiguration));
    }

    static SigningConfig createConfig(ServerConnection connectionSpec, MtlsConfiguration mtlsConfiguration, JWK signingKey) {
        JWSAlgorithm algorithm = algorithmFor(signingKey);
        // An explicit signature host wins over the server's host. Either one is lowercased with
        // Locale.ROOT so the result does not depend on the default locale, for example
        // Build.Example.COM becomes build.example.com.
        String signatureHost = mtlsConfiguration.getSignatureHost()
            .orElseGet(() -> resolveHost(connectionSpec))
            .toLowerCase(Locale.ROOT);
        Duration signatureValidity = mtlsConfiguration.getSignatureValidity();
        // Example: with three configured entries, the first becomes the client-cert header and the
        // other two the chain, in order. An empty list fails in firstClientCert before
        // remainingClientCerts runs.
        String clientCertHeader = firstClientCert(mtlsConfiguration.clientCertificateHeaders);
        List<String> clientCertChain = remainingClientCerts(mtlsConfiguration.clientCertificateHeaders);
        return new SigningConfig(signingKey, algorithm, signatureHost, signatureValidity, clientCertHeader, clientCertChain);
    }

    private static String resolveHost(ServerConnection connectionSpec) {
        return connectionSpec.server.getHost();
    }

    private static JWK loadSigningKey(MtlsConfiguration mtlsConfiguration) {
        // Only the alias mtls-identity is looked up. The first X509KeyManager with both a private
        // key and a non-empty chain for it decides the result; key managers of other kinds are
        // skipped.
        for (KeyManager keyManager : mtlsConfiguration.keyManagerFactory.getKeyManagers()) {
            if (keyManager instanceof X509KeyManager) {
                X509KeyManager x509KeyManager = (X509KeyManager) keyManager;
                PrivateKey privateKey = x509KeyManager.getPrivateKey("mtls-identity");
                X509Certificate[] certChain = x509KeyManager.getCertificateChain("mtls-identity");
                if (privateKey != null && certChain != null && certChain.length > 0) {
                    // The public half comes from the leaf, the first certificate in the chain, and
                    // must be of the same kind as the private key.
                    PublicKey publicKey = certChain[0].getPublicKey();
                    if (privateKey instanceof RSAPrivateKey && publicKey instanceof RSAPublicKey) {
                        return new RSAKey.Builder((RSAPublicKey) publicKey)
                            .privateKey(privateKey)
                            .build();
                    } else if (privateKey instanceof ECPrivateKey && publicKey instanceof ECPublicKey) {
                        // The curve is read from the private key's parameters.
                        Curve crv = Curve.forECParameterSpec(((ECPrivateKey) privateKey).getParams());
                        return new ECKey.Builder(crv, (ECPublicKey) publicKey)
                            .privateKey(privateKey)
                            .build();
                    } else {
                        // Reached both for a mismatched pair, such as an RSA private key with an
                        // EC certificate, and for any other key type.
                        throw new IllegalArgumentException("Unsupported key type: " + privateKey.getClass().getName());
                    }
                }
            }
        }
        throw new IllegalArgumentException("No private key found");
    }

    private static String firstClientCert(List<String> clientCertChain) {
        if (clientCertChain.isEmpty()) {
            throw new IllegalArgumentException("No client certificate found in configuration");
        }
        return clientCertChain.get(0);
    }

    private static List<String> remainingClientCerts(List<String> clientCertChain) {
        if (clientCertChain.isEmpty()) {
            throw new IllegalArgumentException("No client certificate found in configuration");
        }
        // Returns a view of the configured list rather than a copy; a single entry yields an empty
        // chain.
        return clientCertChain.subList(1, clientCertChain.size());
    }

    private static JWSAlgorithm algorithmFor(JWK signingKey) {
        // An algorithm set on the key itself takes precedence. Otherwise RSA keys get PS256 and EC
        // keys the ES variant matching their curve, so a P-384 key without alg gets ES384. A
        // non-JWS algorithm on the key is passed over and the key type decides.
        Algorithm algorithm = signingKey.getAlgorithm();
        if (algorithm instanceof JWSAlgorithm) {
            return (JWSAlgorithm) algorithm;
        } else if (signingKey instanceof RSAKey) {
            return JWSAlgorithm.PS256;
        } else if (signingKey instanceof ECKey) {
            Curve curve = ((ECKey) signingKey).getCurve();
            if (Curve.P_256.equals(curve)) {
                return JWSAlgorithm.ES256;
            } else if (Curve.P_384.equals(curve)) {
                return JWSAlgorithm.ES384;
            } else if (Curve.P_521.equals(curve)) {
                return JWSAlgorithm.ES512;
            } else {
                throw new IllegalArgumentException("Unsupported EC curve: " + curve);
            }
        } else {
            throw new IllegalArgumentException("Unsupported key type: " + signingKey.getKeyType());
        }
    }

}
