package com.torronix.maven.caching.internal.extraction.binding;

import com.torronix.maven.common.inject.BindingModule;

/**
 * Installed by ExtractionModule for mojo contexts. MojoExtractionService makes one per execution, so
 * nothing is bound here.
 */
public class ContextBindingModule extends BindingModule {
    @Override
    protected void configure() {
        // Nothing to bind.
    }
}
