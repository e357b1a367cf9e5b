package com.torronix.maven.common.entitlement;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.JsonNode;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Checks a JWT (RS256) against the extension's public key and reads its expiry ("exp", epoch
 * seconds) and roles ("roles", an array of role names). Any malformed, unsigned, wrongly signed or
 * expired token is refused.
 */
@Singleton
public class TokenVerifier {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final RSAPublicKey publicKey;

    @Inject
    public TokenVerifier(PublicKeyProvider publicKeyProvider) {
        this.publicKey = publicKeyProvider.getPublicKey();
    }

    public EntitlementToken verify(String jwt) throws GeneralSecurityException {
        String[] parts = jwt.trim().split("\\.", -1);
        if (parts.length != 3) {
            throw new SignatureException("Malformed token");
        }
        if (!"RS256".equals(decodeJson(parts[0]).path("alg").asText())) {
            throw new SignatureException("Unsupported token algorithm");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(decode(parts[2]))) {
            throw new SignatureException("Invalid token signature");
        }

        JsonNode claims = decodeJson(parts[1]);
        Instant expiry = Instant.ofEpochSecond(claims.path("exp").asLong());
        if (!expiry.isAfter(Instant.now())) {
            throw new SignatureException("Token expired");
        }
        Set<String> roles = new HashSet<>();
        claims.path("roles").forEach(role -> roles.add(role.asText()));
        return new EntitlementToken(jwt.trim(), expiry, roles);
    }

    private static JsonNode decodeJson(String part) throws SignatureException {
        try {
            return OBJECT_MAPPER.readTree(decode(part));
        } catch (IOException e) {
            throw new SignatureException("Malformed token", e);
        }
    }

    private static byte[] decode(String part) throws SignatureException {
        try {
            return Base64.getUrlDecoder().decode(part);
        } catch (IllegalArgumentException e) {
            throw new SignatureException("Malformed token", e);
        }
    }

}
