/*
 * Checks a finished extraction context in two steps. First, parameters that the mojo descriptor
 * declares but no extractor handled make the execution non-cacheable. Second, a property name
 * declared in two categories is rejected with an exception. Both steps work on one spec snapshot
 * built at the start.
 */
package com.torronix.maven.extraction;

import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.caching.disabled.MojoExecutionSpec.Property;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Iterables;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Sets;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Streams;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.Parameter;

class MojoPropertyValidator {
    void validate(MojoExtractionContext ctx) {
        MojoExecutionSpec mojoProperties = ctx.buildProperties();
        checkUnhandled(ctx, mojoProperties);
        // The unhandled check runs first; it only changes cacheability, so the snapshot's property
        // sets are still current for the ambiguity check.
        checkAmbiguous(mojoProperties);
    }

    private void checkAmbiguous(MojoExecutionSpec mojoProperties) {
        Map<String, Set<? extends Property>> propertySets = ImmutableMap.of(
            "input", Sets.union(mojoProperties.getInputProperties(), mojoProperties.getInputFileProperties()),
            "output", mojoProperties.getOutputFileProperties(),
            "localState", mojoProperties.getLocalStateProperties(),
            "ignored", mojoProperties.getIgnoredProperties()
        );

        // Four categories taken two at a time give six pairs, and each pair is checked once.
        Set<Set<Map.Entry<String, Set<? extends Property>>>> combinations = Sets.combinations(propertySets.entrySet(), 2);

        for (Set<Map.Entry<String, Set<? extends Property>>> combination : combinations) {
            Iterator<Map.Entry<String, Set<? extends Property>>> iterator = combination.iterator();
            checkPair(iterator.next(), iterator.next());
        }
    }

    private void checkPair(Map.Entry<String, Set<? extends Property>> first, Map.Entry<String, Set<? extends Property>> second) {
        // Membership follows the sorted sets' name comparator, so entries with the same name in
        // different categories count as a clash.
        Set<? extends Property> ambiguousProperties = Sets.intersection(first.getValue(), second.getValue());

        // Only the first clash is reported, and it ends validation with an
        // IllegalArgumentException.
        ambiguousProperties.stream().findFirst().ifPresent(property -> {
            throw new IllegalArgumentException("Property '" + property.getName() + "' was declared both as " + first.getKey() + " and " + second.getKey());
        });
    }

    private void checkUnhandled(MojoExtractionContext ctx, MojoExecutionSpec mojoProperties) {
        // Runs only while cacheability is unspecified; once an extractor has decided cacheability,
        // unhandled parameters are not reported.
        if (mojoProperties.getCacheability().isUnspecified()) {
            Set<String> definedParameters = declaredParameters(ctx.getMojoExecution());
            Set<String> handledParameters = handledProperties(mojoProperties);
            Set<String> unhandledParameters = Sets.difference(definedParameters, handledParameters);
            if (!unhandledParameters.isEmpty()) {
                // A sorted copy gives a stable message, e.g. declared {source, target, skip} with
                // handled {source, skip} yields "the following parameters were not handled:
                // [target]".
                SortedSet<String> sortedUnhandledParameters = new TreeSet<>(unhandledParameters);
                // Going through outputs() gives this reason a trailing period like any other.
                ctx.outputs().notCacheable("the following parameters were not handled: " + sortedUnhandledParameters);
            }
        }
    }

    private static Set<String> declaredParameters(MojoExecution mojoExecution) {
        List<Parameter> parameters = mojoExecution.getMojoDescriptor().getParameters();
        // A descriptor without parameters yields an empty set, so nothing can be unhandled.
        if (parameters == null) {
            return ImmutableSet.of();
        } else {
            return parameters.stream()
                .map(Parameter::getName)
                .collect(ImmutableSet.toImmutableSet());
        }
    }

    private static Set<String> handledProperties(MojoExecutionSpec mojoProperties) {
        // Every category counts, including ignored and local state, so ignoring a parameter is
        // enough to mark it handled.
        return Streams.stream(Iterables.concat(
            mojoProperties.getInputProperties(),
            mojoProperties.getInputFileProperties(),
            mojoProperties.getOutputFileProperties(),
            mojoProperties.getIgnoredProperties(),
            mojoProperties.getLocalStateProperties()
        ))
            .map(Property::getName)
            .collect(Collectors.toSet());
    }
}
