package com.torronix.maven.caching.internal.extraction.validation;

import com.torronix.maven.common.inject.BindingModule;

/**
 * Installed by ExtractionModule for the validation of extracted declarations. MojoPropertyValidator
 * is made where MojoExtractionService asks for it, so nothing is bound here.
 */
public class ValidationModule extends BindingModule {
    @Override
    protected void configure() {
        // Nothing to bind.
    }
}
