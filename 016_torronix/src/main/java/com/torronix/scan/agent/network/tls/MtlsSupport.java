/*
 * Turns file-based client certificate settings into MtlsContext objects for mutual TLS.
 * loadMtlsConfigs asks each scope in turn, and createMtlsConfig reads that scope's paths. From
 * them it builds an in-memory PKCS12 key store out of the PEM private key and certificate chain,
 * wraps that in a KeyManagerFactory, and optionally builds a TrustManagerFactory holding one CA
 * certificate. It also keeps the chain as text. The shared transientPassword links the key store
 * entry to the key manager, so both steps must use the same value.
 */
package com.torronix.scan.agent.network.tls;

import com.torronix.enterprise.java.text.CharSequenceUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Supports mutual TLS (mTLS).
 *
 * mTLS can be configured for a general Develocity scope, or separately for the Develocity server
 * and the Develocity build cache server. The general scope takes precedence.
 */
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN")
public final class MtlsSupport {

    /**
     * Protects the key entry that buildKeyStore writes and unlocks it again in createMtlsConfig.
     * The two calls only work together because they pass this same array.
     */
    @SuppressFBWarnings(value = "SECHCP", justification = "Transient password for in-memory keystore")
    static final char[] transientPassword = "internal_transient_password".toCharArray();

    private static final Pattern beginMarkerPattern = Pattern.compile("-----BEGIN [A-Z ]+-----");
    private static final Pattern endMarkerPattern = Pattern.compile("-----END [A-Z ]+-----");
    private static final Pattern whitespacePattern = Pattern.compile("\\s+");

    /**
     * The result holds one context when the general scope is configured. Otherwise it holds up to
     * two, one for the server scope and one for the build cache scope. It is empty when no scope
     * yields a context.
     */
    public static List<MtlsContext> loadMtlsConfigs() {
        List<MtlsContext> mtlsConfigs = new ArrayList<>();

        // First, try the general Develocity mTLS
        createMtlsConfig(MtlsScope.DEVELOCITY).ifPresent(mtlsConfigs::add);

        // If a general mTLS configuration is found, return it
        if (!mtlsConfigs.isEmpty()) {
            return mtlsConfigs;
        }

        // Else, try Develocity server mTLS
        createMtlsConfig(MtlsScope.DEVELOCITY_SERVER).ifPresent(mtlsConfigs::add);

        // And, optionally, try the Develocity build cache server mTLS
        createMtlsConfig(MtlsScope.DEVELOCITY_BUILD_CACHE).ifPresent(mtlsConfigs::add);

        return mtlsConfigs;
    }

    private static Optional<MtlsContext> createMtlsConfig(MtlsScope mtlsScope) {
        String certPathStr = mtlsScope.certificatePath().orElse(null);
        String keyPathStr = mtlsScope.keyPath().orElse(null);
        String keyPassword = mtlsScope.keyPassword().orElse(null);
        String caCertPathStr = mtlsScope.caCertificatePath().orElse(null);
        boolean signatureEnabled = mtlsScope.isSignatureEnabled();

        // A missing certificate or key path is an error only when signing is enabled; otherwise
        // the scope is skipped.
        if (CharSequenceUtils.isEmpty(certPathStr) || CharSequenceUtils.isEmpty(keyPathStr)) {
            if (signatureEnabled) {
                throw new IllegalStateException("mTLS signature is enabled for " + mtlsScope + " but client certificate or key is not configured.");
            }
            return Optional.empty();
        }

        Path certPath = Paths.get(certPathStr);
        Path keyPath = Paths.get(keyPathStr);

        // Paths that are set but name absent files also give an empty result, with no error even
        // when signing is enabled.
        if (Files.exists(certPath) && Files.exists(keyPath)) {
            try {
                KeyStore keyStore = buildKeyStore(certPath, keyPath, keyPassword);

                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, transientPassword);

                // A CA path that is set but names a missing file also yields null, so MtlsContext
                // may receive a null trust manager.
                TrustManagerFactory trustManagerFactory = CharSequenceUtils.isNotEmpty(caCertPathStr) ? createTrustManager(Paths.get(caCertPathStr)) : null;

                List<String> encodedCerts = readPemCertificates(certPath);

                return Optional.of(new MtlsContext(mtlsScope, keyManagerFactory, trustManagerFactory, encodedCerts));
            } catch (Exception e) {
                throw new RuntimeException("Failed to initialize mTLS from configured files.", e);
            }
        }

        return Optional.empty();
    }

    /**
     * Reads a PEM-encoded X.509 certificate chain.
     * Each certificate is returned as its Base64 body enclosed in ':' characters.
     */
    static List<String> readPemCertificates(Path certPath) throws IOException {
        String content = new String(Files.readAllBytes(certPath), StandardCharsets.UTF_8);

        // Each BEGIN line becomes ":" and each END line becomes ":,", and then all whitespace is
        // removed. So "-----BEGIN CERTIFICATE-----\nAB\nCD\n-----END CERTIFICATE-----\n" becomes
        // ":ABCD:,", and splitting gives [":ABCD:"]. Two certificates give ":A:,:B:," and two
        // entries, because String.split drops the trailing empty piece.
        String result = endMarkerPattern.matcher(
            beginMarkerPattern.matcher(content).replaceAll(":")
        ).replaceAll(":,");

        // Remove all other whitespace (including newlines)
        result = whitespacePattern.matcher(result).replaceAll("");

        // An empty file yields one empty string. Arrays.asList gives a fixed-size list, so callers
        // cannot add to it.
        return Arrays.asList(result.split(","));
    }

    static KeyStore buildKeyStore(Path certPath, Path keyPath, String password) throws Exception {
        PrivateKey privateKey = readPrivateKey(keyPath, password);
        Certificate[] certChain = readCertificates(certPath);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty in-memory store, which KeyStore requires before any
        // entry can be set.
        ks.load(null, null);

        // The key is stored with the full chain from the certificate file, in the order the file
        // lists it.
        ks.setKeyEntry("mtls-identity", privateKey, transientPassword, certChain);

        return ks;
    }

    private static TrustManagerFactory createTrustManager(Path caCertPath) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        if (!Files.exists(caCertPath)) {
            return null;
        }
        try (InputStream caStream = Files.newInputStream(caCertPath)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCertificate reads only the first certificate in the stream, so any further
            // CA certificates in the file are ignored.
            Certificate caCert = cf.generateCertificate(caStream);

            // Build a transient KeyStore just to hold the CA cert
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("trusted-server-ca", caCert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The factory trusts only this one CA, not the platform's default trust anchors.
            tmf.init(trustStore);
            return tmf;
        }
    }

    // Handles PEM (Base64 encoded) Private Keys
    private static PrivateKey readPrivateKey(Path keyPath, String password) throws IOException {
        String content = new String(Files.readAllBytes(keyPath), StandardCharsets.UTF_8);
        // Both markers and all whitespace are stripped so that only Base64 remains. Any other text
        // in the file, such as PEM header lines, makes the decode below fail.
        String cleanBase64 = whitespacePattern.matcher(
            endMarkerPattern.matcher(
                beginMarkerPattern.matcher(content).replaceAll("")
            ).replaceAll("")
        ).replaceAll("");

        // Decoding happens before the try block. Invalid Base64 therefore escapes as an
        // IllegalArgumentException, not as the IOException thrown below.
        byte[] keyBytes = Base64.getDecoder().decode(cleanBase64);

        try {
            // Encrypted key (requires password)
            if (content.contains("ENCRYPTED PRIVATE KEY")) {
                if (password == null) {
                    throw new IOException("Encrypted key (" + keyPath.getFileName() + ") requires a password.");
                }

                // Decrypt PKCS#8 key
                EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(keyBytes);

                SecretKeyFactory skf = SecretKeyFactory.getInstance(epki.getAlgName());
                PBEKeySpec pbeSpec = new PBEKeySpec(password.toCharArray());
                SecretKey pbeKey = skf.generateSecret(pbeSpec);

                PKCS8EncodedKeySpec pkcs8KeySpec = epki.getKeySpec(pbeKey);
                return generatePrivateKey(pkcs8KeySpec);
            }

            // Unencrypted key (PKCS#8)
            if (content.contains("PRIVATE KEY")) {
                return generatePrivateKey(new PKCS8EncodedKeySpec(keyBytes));
            }

        } catch (Exception e) {
            throw new IOException("Failed to parse Private Key. Ensure it is in PKCS#8 format.", e);
        }

        // Reached only when neither marker text appears anywhere in the file.
        throw new IOException("Unknown key format in: " + keyPath);
    }

    private static PrivateKey generatePrivateKey(PKCS8EncodedKeySpec keySpec) throws Exception {
        try {
            // The key algorithm is not read from the data. RSA is tried first, and EC is tried
            // only when the spec fails as RSA. An EC failure propagates up to readPrivateKey.
            return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            return KeyFactory.getInstance("EC").generatePrivate(keySpec);
        }
    }

    private static Certificate[] readCertificates(Path path) throws Exception {
        try (InputStream in = Files.newInputStream(path)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Unlike the CA path, every certificate in the file is read here, in file order.
            Collection<? extends Certificate> certs = cf.generateCertificates(in);
            return certs.toArray(new Certificate[0]);
        }
    }
}
