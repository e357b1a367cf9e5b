package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.CommandLine;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.internal.hash.Hashable;
import org.gradle.internal.hash.Hasher;

/**
 * Fingerprints input values of one execution. Each value is hashed with its type, so equal text of
 * different types differs. Paths below the project or the build root, in command lines and file
 * values, are not hashed but must be declared as inputs, outputs or local state.
 */
class ValueFingerprinter {
    private final Set<String> knownRoots;
    private final Set<String> declaredPaths;

    ValueFingerprinter(MojoExecutionSpec spec) {
        ExecutionContext execution = spec.getGoalExecution();
        this.knownRoots = ImmutableSet.of(execution.getProject().getBasedir().getPath(), new File(execution.getSession().getExecutionRootDirectory()).getPath());
        this.declaredPaths = Stream.of(
                spec.getInputFileProperties().stream().flatMap(property -> property.getFiles().stream()),
                spec.getOutputFileProperties().stream().map(MojoExecutionSpec.OutputFileProperty::getFile),
                spec.getLocalStateProperties().stream().flatMap(property -> property.getFiles().stream()))
            .flatMap(files -> files)
            .filter(Objects::nonNull)
            .map(File::getPath)
            .collect(ImmutableSet.toImmutableSet());
    }

    public Hashable fingerprint(Object value) {
        if (value == null) {
            return hasher -> hasher.putString("null");
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return hasher -> {
                hasher.putString(value.getClass().getName());
                hasher.putString(value.toString());
            };
        }
        if (value instanceof Enum) {
            return hasher -> {
                hasher.putString(((Enum<?>) value).getDeclaringClass().getName());
                hasher.putString(((Enum<?>) value).name());
            };
        }
        if (value instanceof CommandLine) {
            return arguments(CommandLine.class, ((CommandLine) value).getArguments());
        }
        if (value instanceof File) {
            return arguments(File.class, ImmutableList.of(((File) value).getPath()));
        }
        if (value instanceof Collection) {
            return elements(((Collection<?>) value).stream());
        }
        if (value instanceof Object[]) {
            return elements(Arrays.stream((Object[]) value));
        }
        if (value instanceof Map) {
            // Entries in key order, so maps with the same entries hash alike whatever their kind.
            List<Hashable> entries = ((Map<?, ?>) value).entrySet().stream()
                .sorted(Comparator.comparing(entry -> String.valueOf(entry.getKey())))
                .flatMap(entry -> Stream.of(fingerprint(entry.getKey()), fingerprint(entry.getValue())))
                .collect(Collectors.toList());
            return hasher -> {
                hasher.putString(Map.class.getName());
                hasher.putLong(entries.size());
                entries.forEach(entry -> entry.appendToHasher(hasher));
            };
        }
        return hasher -> hasher.markAsInvalid("a value of type " + value.getClass().getName() + " cannot be fingerprinted.");
    }

    private Hashable elements(Stream<?> values) {
        List<Hashable> elements = values.map(this::fingerprint).collect(Collectors.toList());
        return hasher -> {
            hasher.putString(List.class.getName());
            hasher.putLong(elements.size());
            elements.forEach(element -> element.appendToHasher(hasher));
        };
    }

    private Hashable arguments(Class<?> type, List<String> arguments) {
        return hasher -> {
            hasher.putString(type.getName());
            hasher.putLong(arguments.size());
            for (String argument : arguments) {
                for (Hashable part : new CommandLineFingerprintSource(argument, knownRoots, declaredPaths)) {
                    part.appendToHasher(hasher);
                }
            }
        };
    }
}
