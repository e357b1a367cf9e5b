package com.torronix.maven.caching.disabled;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.plexus.util.cli.CommandLineUtils;

/**
 * The arguments of a command line, in order. As a goal input it compares by its arguments.
 */
public final class CommandLine {
    private final List<String> arguments;

    private CommandLine(List<String> arguments) {
        this.arguments = arguments;
    }

    /**
     * Splits the line into arguments the way a shell does, keeping quoted parts together.
     */
    public static CommandLine fromString(String line) {
        try {
            return fromArray(CommandLineUtils.translateCommandline(line));
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Could not parse the command line '%s'.", line), e);
        }
    }

    public static CommandLine fromIterable(Iterable<?> arguments) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (Object argument : arguments) {
            builder.add(String.valueOf(argument));
        }
        return new CommandLine(builder.build());
    }

    /**
     * Each entry becomes a system property argument, e.g. a=b gives -Da=b and a null value gives
     * -Da.
     */
    public static CommandLine fromMap(Map<?, ?> properties) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            builder.add(entry.getValue() == null ? "-D" + entry.getKey() : "-D" + entry.getKey() + "=" + entry.getValue());
        }
        return new CommandLine(builder.build());
    }

    public static CommandLine fromArray(String[] arguments) {
        return fromIterable(Arrays.asList(arguments));
    }

    public List<String> getArguments() {
        return arguments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return arguments.equals(((CommandLine) o).arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(arguments);
    }

    @Override
    public String toString() {
        return String.join(" ", arguments);
    }
}
