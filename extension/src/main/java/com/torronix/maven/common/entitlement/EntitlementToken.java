package com.torronix.maven.common.entitlement;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

/**
 * A verified token: the JWT it came from, when it expires and the roles it grants.
 */
public final class EntitlementToken {

    private final String jwt;
    private final Instant expiry;
    private final Set<String> roles;

    EntitlementToken(String jwt, Instant expiry, Set<String> roles) {
        this.jwt = jwt;
        this.expiry = expiry;
        this.roles = roles;
    }

    public String getJwt() {
        return jwt;
    }

    /**
     * Negative once the token has expired.
     */
    public Duration getRemainingValidity() {
        return Duration.between(Instant.now(), expiry);
    }

    public boolean hasRole(EntitlementRole role) {
        return roles.contains(role.name());
    }

}
