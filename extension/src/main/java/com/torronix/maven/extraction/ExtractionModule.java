/*
 * Wires the extraction layer for dependency injection. It installs six modules covering
 * validation, hooks, extractor bindings, caching, delegation and context binding. It also binds
 * MojoInterceptor to MojoConfigurationApplier, so that class is supplied wherever an interceptor
 * implementation is requested.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.caching.internal.extraction.binding.ContextBindingModule;
import com.torronix.maven.caching.internal.extraction.cacheability.MojoCachingModule;
import com.torronix.maven.mojo.config.property.MojoInterceptor;
import com.torronix.maven.caching.internal.extraction.delegation.DelegationModule;
import com.torronix.maven.caching.internal.extraction.extractors.ExtractorBindingModule;
import com.torronix.maven.testing.hooks.HookModule;
import com.torronix.maven.caching.internal.extraction.validation.ValidationModule;
import com.torronix.maven.common.inject.BindingModule;

public class ExtractionModule extends BindingModule {
    @Override
    protected void configure() {
        install(new ValidationModule());
        install(new HookModule());
        install(new ExtractorBindingModule());
        install(new MojoCachingModule());
        install(new DelegationModule());
        install(new ContextBindingModule());
        bindImplementation(MojoInterceptor.class, MojoConfigurationApplier.class);
    }
}
