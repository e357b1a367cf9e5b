package com.torronix.maven.common.entitlement;

import com.torronix.maven.common.inject.BindingModule;
import com.google.inject.Provides;

import javax.inject.Provider;

public class EntitlementModule extends BindingModule {

    @Override
    protected void configure() {
    }

    @Provides
    ConnectivityService provideEntitlementService(Provider<TokenCache> jwtCache, TokenVerifier tokenVerifier, HttpEntitlementService httpEntitlementService) {
        // The token cache makes its folder when it starts, so it is taken on the first request for
        // a token: an extension that stays inert never makes it.
        return configuration -> new CachingEntitlementService(jwtCache.get(), tokenVerifier, httpEntitlementService).getToken(configuration);
    }

}
