package com.torronix.maven.common.entitlement;

import com.torronix.maven.common.inject.BindingModule;
import com.google.inject.Provides;

public class EntitlementModule extends BindingModule {

    @Override
    protected void configure() {
    }

    @Provides
    ConnectivityService provideEntitlementService(TokenCache jwtCache, TokenVerifier tokenVerifier, HttpEntitlementService httpEntitlementService) {
        return new CachingEntitlementService(jwtCache, tokenVerifier, httpEntitlementService);
    }

}
