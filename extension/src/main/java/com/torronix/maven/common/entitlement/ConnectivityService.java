package com.torronix.maven.common.entitlement;

import com.torronix.maven.common.configuration.model.GradleEnterpriseServerConfiguration;

/**
 * Obtains the entitlement token of the configured server, or the reason there is none.
 */
public interface ConnectivityService {

    Result<EntitlementToken> getToken(GradleEnterpriseServerConfiguration configuration);

}
