/*
 * Resolves entitlement tokens cache-first on top of a delegate provider, usually the HTTP client.
 * A cached JWT for the server URL is verified first, and a JWT that fails verification counts as
 * absent. Offline builds use only the cache. Online builds may call the delegate; a successful
 * result is stored, and a failure falls back to a valid cached token. A cached JWT that cannot be
 * verified is removed whenever no valid token ends up being returned.
 */
package com.torronix.maven.common.token;

import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;
import com.torronix.nullability.Nullable;

import java.security.GeneralSecurityException;
import java.time.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class JwtTokenResolver implements EntitlementProvider {

    private final JwtFileCache jwtCache;
    private final TokenVerifier tokenVerifier;
    private final EntitlementProvider delegate;

    @Inject
    public JwtTokenResolver(JwtFileCache jwtCache, TokenVerifier tokenVerifier, EntitlementProvider delegate) {
        this.jwtCache = jwtCache;
        this.tokenVerifier = tokenVerifier;
        this.delegate = delegate;
    }

    @Override
    public EntitlementResult<EntitlementToken> resolve(GradleEnterpriseServerConfiguration config) {
        String cachedJwt = jwtCache.getToken(config.getUrl());
        EntitlementToken cachedToken = verifiedToken(cachedJwt);
        if (config.isOffline()) {
            return offlineResult(config, cachedJwt, cachedToken);
        } else {
            return onlineResult(config, cachedJwt, cachedToken);
        }
    }

    @Nullable
    private EntitlementToken verifiedToken(@Nullable String jwt) {
        if (jwt == null) {
            return null;
        }

        try {
            return tokenVerifier.verify(jwt);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private EntitlementResult<EntitlementToken> offlineResult(GradleEnterpriseServerConfiguration config, @Nullable String cachedJwt, @Nullable EntitlementToken cachedToken) {
        // An unverifiable cached JWT is removed, so it is not checked again on later offline runs.
        if (cachedToken == null) {
            if (cachedJwt != null) {
                jwtCache.removeToken(config.getUrl());
            }
            return EntitlementResult.failure("Gradle Enterprise features were not enabled due to the build running offline.");
        } else {
            return EntitlementResult.success(cachedToken);
        }
    }

    private EntitlementResult<EntitlementToken> onlineResult(GradleEnterpriseServerConfiguration config, @Nullable String cachedJwt, @Nullable EntitlementToken cachedToken) {
        // Only the presence of the system property matters; any value, even an empty one, forces a
        // call to the server.
        boolean refresh = System.getProperty("gradle.enterprise.token.refresh") != null;
        if (refresh || cachedToken == null || cachedToken.getAge().compareTo(Duration.ofHours(23L)) <= 0) {
            EntitlementResult<EntitlementToken> result = delegate.resolve(config);
            if (result.isSuccess()) {
                // The fresh JWT replaces any cached one for this server URL.
                jwtCache.storeToken(config.getUrl(), result.getToken().getJwt());
                return result;
            } else if (cachedToken != null) {
                return EntitlementResult.success(cachedToken);
            } else {
                // Removed only when a JWT was cached but failed verification; the delegate's
                // failure is returned unchanged.
                if (cachedJwt != null) {
                    jwtCache.removeToken(config.getUrl());
                }
                return result;
            }
        } else {
            return EntitlementResult.success(cachedToken);
        }
    }

}
