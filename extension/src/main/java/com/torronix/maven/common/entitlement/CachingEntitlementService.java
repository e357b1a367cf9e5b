/*
 * Serves entitlement tokens for a server URL by combining a file-backed JWT cache with a delegate
 * service that fetches tokens from the server. getToken first reads and verifies the cached JWT
 * for the configured URL, then takes the offline path (cache only) or the online path (reuse,
 * refetch or fall back). A cached JWT that fails verification is deleted only when the call ends
 * without a usable token; a freshly fetched token overwrites the entry.
 */
package com.torronix.maven.common.entitlement;

import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;

import java.security.GeneralSecurityException;
import java.time.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class CachingEntitlementService implements ConnectivityService {

    private final TokenCache jwtCache;
    private final TokenVerifier tokenVerifier;
    private final ConnectivityService delegate;

    @Inject
    public CachingEntitlementService(TokenCache jwtCache, TokenVerifier tokenVerifier, ConnectivityService delegate) {
        this.jwtCache = jwtCache;
        this.tokenVerifier = tokenVerifier;
        this.delegate = delegate;
    }

    @Override
    public Result<EntitlementToken> getToken(GradleEnterpriseServerConfiguration configuration) {
        // The cache is keyed by the server URL and returns null when no JWT is stored for it.
        String cachedJwt = jwtCache.getJwt(configuration.getUrl());
        EntitlementToken cachedToken = parseToken(cachedJwt);
        if (configuration.isOffline()) {
            return offlineToken(configuration, cachedJwt, cachedToken);
        } else {
            return refreshToken(configuration, cachedJwt, cachedToken);
        }
    }

    /**
     * Returns null both for a missing JWT and for one that fails verification, so callers detect a
     * broken entry as a non-null cachedJwt paired with a null token.
     */
    private EntitlementToken parseToken(String jwt) {
        if (jwt == null) {
            return null;
        }
        try {
            return tokenVerifier.verify(jwt);
        } catch (GeneralSecurityException e) {
            // Ignore broken tokens
            return null;
        }
    }

    private Result<EntitlementToken> offlineToken(GradleEnterpriseServerConfiguration configuration, String cachedJwt, EntitlementToken cachedToken) {
        // In offline mode the delegate is never called, so only a cached token that still verifies
        // can enable features.
        if (cachedToken == null) {
            if (cachedJwt != null) {
                jwtCache.removeJwt(configuration.getUrl());
            }
            return Result.error("Gradle Enterprise features were not enabled due to the build running offline.");
        }
        return Result.of(cachedToken);
    }

    private Result<EntitlementToken> refreshToken(GradleEnterpriseServerConfiguration configuration, String cachedJwt, EntitlementToken cachedToken) {
        // Only the presence of this system property matters; any value, even an empty one, forces
        // a fetch.
        boolean refresh = System.getProperty("gradle.enterprise.token.refresh") != null;
        // The comparison is strict: a cached token with 30 hours left is returned at once, while
        // one with exactly 23 hours or 5 hours left goes to the delegate.
        if (!refresh && cachedToken != null && cachedToken.getRemainingValidity().compareTo(Duration.ofHours(23)) > 0) {
            // Old token is still valid for a long time
            return Result.of(cachedToken);
        }

        Result<EntitlementToken> result = delegate.getToken(configuration);
        if (result.hasValue()) {
            // Got a token and it's verified
            jwtCache.storeJwt(configuration.getUrl(), result.getValue().getJwt());
            return result;
        } else {
            // Failed to get a token, try cached
            if (cachedToken != null) {
                // A cached token that verified earlier in this call is returned even with under 23
                // hours left, so a failed fetch does not disable features while it still verifies.
                return Result.of(cachedToken);
            } else {
                // The unverifiable entry is dropped so later calls do not parse it again; the
                // delegate's error result is returned unchanged.
                if (cachedJwt != null) {
                    jwtCache.removeJwt(configuration.getUrl());
                }
                return result;
            }
        }
    }

}
