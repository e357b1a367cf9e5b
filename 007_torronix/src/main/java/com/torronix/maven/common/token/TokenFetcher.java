/*
 * Obtains an entitlement token, or a failure result, for a client configuration.
 */
package com.torronix.maven.common.token;

import com.torronix.maven.common.configuration.ClientConfiguration;

public interface TokenFetcher {

    EntitlementResult<EntitlementToken> fetch(ClientConfiguration configuration);

}
