package com.torronix.maven.caching.internal.extraction.cacheability;

import com.torronix.maven.common.inject.BindingModule;

/**
 * Installed by ExtractionModule for the cacheability of goal executions. The interceptors and
 * MojoPropertyValidator decide it, so nothing is bound here.
 */
public class MojoCachingModule extends BindingModule {
    @Override
    protected void configure() {
        // Nothing to bind.
    }
}
