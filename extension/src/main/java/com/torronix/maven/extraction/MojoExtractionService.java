/*
 * Produces the execution spec for a mojo inside a ValidateOperation run by the event dispatcher.
 * It applies every registered interceptor to a fresh extraction context, validates the result and
 * builds the spec. The context is created per call, so nothing is carried between extractions; the
 * service holds only the sorted interceptors, the validator and the dispatcher.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.mojo.config.property.MojoInterceptor;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.common.buildcache.spi.ValidateOperation;
import com.torronix.maven.common.buildcache.spi.ValidateResult;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;

import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.plugin.Mojo;

@Singleton
public class MojoExtractionService {

    private final ImmutableSortedSet<MojoInterceptor> extractors;
    private final MojoPropertyValidator validator;
    private EventDispatcher eventDispatcher;

    @Inject
    MojoExtractionService(List<MojoInterceptor> extractors,
                          MojoPropertyValidator validator,
                          EventDispatcher eventDispatcher) {
        // Sorting by class name gives a fixed application order; interceptors whose classes share
        // a name compare equal, and only the first is kept.
        this.extractors = ImmutableSortedSet.copyOf(Comparator.comparing(extractor -> extractor.getClass().getName()), extractors);
        this.validator = validator;
        this.eventDispatcher = eventDispatcher;
    }

    public MojoExecutionSpec extract(Mojo mojo, ExecutionContext goalExecution) {
        return eventDispatcher.run(new ValidateOperation(goalExecution), operationContext -> {
            MojoExtractionContext ctx = new MojoExtractionContext(mojo, goalExecution);

            for (MojoInterceptor extractor : extractors) {
                extractor.apply(ctx);
            }

            // Runs after all interceptors have applied; it may add a non-cacheable reason to ctx,
            // and it throws if one name is declared in two categories, in which case no result is
            // set and no spec is returned.
            validator.validate(ctx);

            operationContext.set(new ValidateResult());
            // Built again after validation so the spec includes any reason the validator added.
            return ctx.buildProperties();
        });
    }
}
