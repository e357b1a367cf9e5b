/*
 * Wraps another TokenSource so that a fetched access token is reused for a fixed time-to-live
 * instead of being requested on every call. getAccessToken checks the single cached entry against
 * the clock and returns it while valid. Otherwise it clears the entry, asks the delegate and
 * stores any returned token through cacheToken. The default instance is built once at class load
 * with the system clock, a SignatureTokenSource and a 45-minute lifetime.
 */
package com.torronix.scan.plugin.internal.signedauth;

import com.torronix.enterprise.java.time.Clock;
import com.torronix.enterprise.java.time.Clocks;
import com.torronix.maven.extension.internal.dep.com.nimbusds.jose.util.cache.CachedObject;
import com.torronix.scan.agent.network.config.HttpClient;
import com.torronix.scan.agent.network.config.ServerConnection;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CachedTokenSource implements TokenSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedTokenSource.class);
    private static final Duration CACHE_TIME_TO_LIVE = Duration.ofMinutes(45);
    /**
     * Built during static initialization, so every caller of getInstance shares one cache and one
     * delegate.
     */
    private static final CachedTokenSource INSTANCE = createDefault();

    private final Clock clock;
    private final TokenSource delegate;
    private final Duration timeToLive;
    /**
     * Holds at most one token, and the cache ignores the connectionSpec, so the same token is
     * returned for whichever connection asks next.
     */
    private final AtomicReference<Optional<CachedObject<String>>> cachedToken = new AtomicReference<>(Optional.empty());

    CachedTokenSource(Clock clock, TokenSource delegate, Duration timeToLive) {
        this.clock = clock;
        this.delegate = delegate;
        this.timeToLive = timeToLive;
    }

    @Override
    public Optional<String> getAccessToken(ServerConnection connectionSpec) {
        Optional<CachedObject<String>> cachedToken = this.cachedToken.get();
        if (cachedToken.isPresent()) {
            CachedObject<String> cachedObject = cachedToken.get();
            Instant cachedInstant = Instant.ofEpochMilli(cachedObject.getTimestamp());
            Instant expiryInstant = Instant.ofEpochMilli(cachedObject.getExpirationTime());
            // Example: a token cached at minute 0 with the 45-minute lifetime expires at minute
            // 45. A call at minute 30 takes this branch; a call at minute 50 falls through, clears
            // the entry and asks the delegate.
            if (cachedObject.isValid(clock.currentTimeMillis())) {
                LOGGER.debug("Using cached short-lived access token from {} with expiry at {}", cachedInstant, expiryInstant);
                return Optional.of(cachedObject.get());
            }
            LOGGER.debug("Cached short-lived access token has expired at {}, discarding", expiryInstant);
            this.cachedToken.set(Optional.empty());
        }

        Optional<String> accessToken = delegate.getAccessToken(connectionSpec);
        // An empty result is not cached, so the next call goes to the delegate again.
        accessToken.ifPresent(this::cacheToken);
        return accessToken;
    }

    void cacheToken(String value) {
        Instant cacheInstant = clock.now();
        Instant expiryInstant = cacheInstant.plus(timeToLive);
        LOGGER.debug("Caching short-lived access token from {} with expiry at {}", cacheInstant, expiryInstant);
        this.cachedToken.set(Optional.of(new CachedObject<>(value, cacheInstant.toEpochMilli(), expiryInstant.toEpochMilli())));
    }

    static CachedTokenSource getInstance() {
        return INSTANCE;
    }

    private static CachedTokenSource createDefault() {
        HttpClient httpClient = new HttpClient();
        Clock clock = Clocks.systemClock();
        SignatureTokenSource delegate = new SignatureTokenSource(clock, httpClient);
        return new CachedTokenSource(clock, delegate, CACHE_TIME_TO_LIVE);
    }

}
