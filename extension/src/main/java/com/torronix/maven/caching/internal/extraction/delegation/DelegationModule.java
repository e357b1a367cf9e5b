package com.torronix.maven.caching.internal.extraction.delegation;

import com.torronix.maven.common.inject.BindingModule;

/**
 * Installed by ExtractionModule for nested contexts. A context makes its ContextDelegate itself, so
 * nothing is bound here.
 */
public class DelegationModule extends BindingModule {
    @Override
    protected void configure() {
        // Nothing to bind.
    }
}
