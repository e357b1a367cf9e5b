package com.torronix.maven.caching.internal.extraction.extractors;

import com.torronix.maven.common.inject.BindingModule;

/**
 * Installed by ExtractionModule for the goal extractors, one MojoInterceptor per supported goal.
 */
public class ExtractorBindingModule extends BindingModule {
    @Override
    protected void configure() {
        // No goal extractor is part of this version yet.
    }
}
