/*
 * Wraps another TokenFetcher with a per-server token cache. fetch reads and verifies the cached
 * JWT for the server URI. Offline builds only use that cached token. Online builds call the
 * delegate when a refresh is forced, when nothing valid is cached, or when the cached token has 23
 * hours or less of validity left. A successful delegate result is written back to the cache, and a
 * cached string that fails verification is removed when no new token replaces it.
 */
package com.torronix.maven.common.token;

import java.security.GeneralSecurityException;
import java.time.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.torronix.maven.common.configuration.ClientConfiguration;

@Singleton
class CachingTokenFetcher implements TokenFetcher {

    private final TokenCache tokenCache;
    private final TokenVerifier tokenVerifier;
    private final TokenFetcher delegate;

    @Inject
    public CachingTokenFetcher(TokenCache jwtCache, TokenVerifier tokenVerifier, TokenFetcher delegate) {
        this.tokenCache = jwtCache;
        this.tokenVerifier = tokenVerifier;
        this.delegate = delegate;
    }

    @Override
    public EntitlementResult<EntitlementToken> fetch(ClientConfiguration configuration) {
        String cachedJwt = tokenCache.getToken(configuration.getServerUri());
        EntitlementToken cachedToken = parseJwt(cachedJwt);

        if (configuration.isOffline()) {
            return offlineResult(configuration, cachedJwt, cachedToken);
        } else {
            return refreshOrCached(configuration, cachedJwt, cachedToken);
        }
    }

    /**
     * Null means no usable token: either nothing was cached or verification threw
     * GeneralSecurityException. The two cases are later told apart only through cachedJwt.
     */
    private EntitlementToken parseJwt(String jwt) {
        if (jwt == null) {
            return null;
        } else {
            try {
                return tokenVerifier.verify(jwt);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
    }

    private EntitlementResult<EntitlementToken> offlineResult(ClientConfiguration configuration, String cachedJwt, EntitlementToken cachedToken) {
        if (cachedToken == null) {
            // A cached string that failed verification is dropped so later reads stop re-verifying
            // it; an absent entry needs no removal.
            if (cachedJwt != null) {
                tokenCache.removeToken(configuration.getServerUri());
            }
            return EntitlementResult.failure("Gradle Enterprise features were not enabled due to the build running offline.");
        } else {
            return EntitlementResult.success(cachedToken);
        }
    }

    private EntitlementResult<EntitlementToken> refreshOrCached(ClientConfiguration configuration, String cachedJwt, EntitlementToken cachedToken) {
        // Any value of this system property, even an empty string, forces a fetch from the
        // delegate.
        boolean refresh = System.getProperty("gradle.enterprise.token.refresh") != null;
        // Example: a cached token with 30 hours left is returned as is, while one with exactly 23
        // hours or 5 hours left triggers a fetch.
        if (refresh || cachedToken == null || (cachedToken.getRemainingValidity().compareTo(Duration.ofHours(23)) <= 0)) {
            EntitlementResult<EntitlementToken> result = delegate.fetch(configuration);
            if (result.isSuccess()) {
                tokenCache.putToken(configuration.getServerUri(), result.getValue().getJwt());
                return result;
            } else {
                // The cached token is used only as a fallback, and the failed result from the
                // delegate is then dropped.
                if (cachedToken != null) {
                    // fall back to the still valid cached token if the delegate fails
                    return EntitlementResult.success(cachedToken);
                } else {
                    if (cachedJwt != null) {
                        tokenCache.removeToken(configuration.getServerUri());
                    }
                    return result;
                }
            }
        } else {
            return EntitlementResult.success(cachedToken);
        }
    }

}
