/*
 * Describes an input normalization as an immutable value made of a strategy plus empty-directory
 * and line-ending handling. The static factories, one per strategy plus lookup by enum or by name,
 * each return a NormalizationBuilder. Each with-setter on the builder checks that the strategy
 * accepts that setting before build() creates the value. equals and hashCode compare all three
 * fields, so two builds with the same settings are interchangeable.
 */
package com.torronix.maven.buildcache.state;

import com.torronix.enterprise.util.Preconditions;
import com.torronix.scan.eventmodel.Nullable;

import java.util.Arrays;
import java.util.Objects;

public final class Normalization {

    public enum EmptyDirectoryHandling {
        DEFAULT,
        IGNORE
    }

    public enum LineEndingHandling {
        DEFAULT,
        NORMALIZE
    }

    /**
     * The two flags state which optional settings a strategy accepts. COMPILE_CLASSPATH accepts
     * neither, CLASSPATH and IGNORED_PATH accept only line-ending handling, and the remaining
     * three accept both.
     */
    public enum NormalizationStrategy {
        ABSOLUTE_PATH(true, true),
        CLASSPATH(false, true),
        COMPILE_CLASSPATH(false, false),
        IGNORED_PATH(false, true),
        NAME_ONLY(true, true),
        RELATIVE_PATH(true, true);

        private final boolean emptyDirectoryHandlingSupported;
        private final boolean lineEndingHandlingSupported;

        NormalizationStrategy(boolean emptyDirectoryHandlingSupported, boolean lineEndingHandlingSupported) {
            this.emptyDirectoryHandlingSupported = emptyDirectoryHandlingSupported;
            this.lineEndingHandlingSupported = lineEndingHandlingSupported;
        }

        public boolean isEmptyDirectoryHandlingSupported() {
            return emptyDirectoryHandlingSupported;
        }

        public boolean isLineEndingHandlingSupported() {
            return lineEndingHandlingSupported;
        }
    }

    public final NormalizationStrategy strategy;
    public final EmptyDirectoryHandling emptyDirectoryHandling;
    public final LineEndingHandling lineEndingHandling;

    /**
     * The public constructor performs none of the builder's support checks and stores the values
     * as given.
     */
    public Normalization(NormalizationStrategy strategy, EmptyDirectoryHandling emptyDirectoryHandling, LineEndingHandling lineEndingHandling) {
        this.strategy = strategy;
        this.emptyDirectoryHandling = emptyDirectoryHandling;
        this.lineEndingHandling = lineEndingHandling;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Normalization that = (Normalization) o;
        return strategy == that.strategy && emptyDirectoryHandling == that.emptyDirectoryHandling && lineEndingHandling == that.lineEndingHandling;
    }

    @Override
    public int hashCode() {
        return Objects.hash(strategy, emptyDirectoryHandling, lineEndingHandling);
    }

    @Override
    public String toString() {
        return "NormalizationIdentifier{" +
                "strategy=" + strategy +
                ", emptyDirectoryHandling=" + emptyDirectoryHandling +
                ", lineEndingHandling=" + lineEndingHandling +
                '}';
    }

    /**
     * Matches enum names exactly and case-sensitively, so "CLASSPATH" resolves but "classpath"
     * throws a RuntimeException listing all six names.
     */
    private static NormalizationStrategy parseStrategy(String id) {
        return Arrays.stream(NormalizationStrategy.values())
                .filter(it -> it.name().equals(id))
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("Unknown normalization strategy '%s'. Please use one of the built-in strategies: %s", id, Arrays.toString(NormalizationStrategy.values()))));
    }

    public static NormalizationBuilder classpath() {
        return new NormalizationBuilder(NormalizationStrategy.CLASSPATH);
    }

    public static NormalizationBuilder compileClasspath() {
        return new NormalizationBuilder(NormalizationStrategy.COMPILE_CLASSPATH);
    }

    public static NormalizationBuilder nameOnly() {
        return new NormalizationBuilder(NormalizationStrategy.NAME_ONLY);
    }

    public static NormalizationBuilder ignoredPath() {
        return new NormalizationBuilder(NormalizationStrategy.IGNORED_PATH);
    }

    public static NormalizationBuilder absolutePath() {
        return new NormalizationBuilder(NormalizationStrategy.ABSOLUTE_PATH);
    }

    public static NormalizationBuilder relativePath() {
        return new NormalizationBuilder(NormalizationStrategy.RELATIVE_PATH);
    }

    public static NormalizationBuilder forStrategy(NormalizationStrategy strategy) {
        return new NormalizationBuilder(strategy);
    }

    /**
     * Resolves the strategy by exact name, then behaves like the matching factory method.
     */
    public static NormalizationBuilder forStrategyName(String strategy) {
        return forStrategy(parseStrategy(strategy));
    }

    public static class NormalizationBuilder {

        private final NormalizationStrategy strategy;
        /**
         * Both settings start at DEFAULT, which build() uses whenever a with-setter is never
         * called or is given null.
         */
        private EmptyDirectoryHandling emptyDirectoryHandling = EmptyDirectoryHandling.DEFAULT;
        private LineEndingHandling lineEndingHandling = LineEndingHandling.DEFAULT;

        private NormalizationBuilder(NormalizationStrategy strategy) {
            // A null strategy, for example from forStrategy(null), fails this check.
            this.strategy = Preconditions.checkNotNull(strategy);
        }

        /**
         * Null leaves the current value unchanged. Any non-null value, even DEFAULT, is checked
         * against the strategy. So classpath().withEmptyDirectoryHandling(IGNORE) fails the check,
         * while relativePath() accepts the same call.
         */
        public NormalizationBuilder withEmptyDirectoryHandling(@Nullable EmptyDirectoryHandling emptyDirectoryHandling) {
            if (emptyDirectoryHandling != null) {
                Preconditions.checkArgument(strategy.isEmptyDirectoryHandlingSupported(),
                        () -> String.format("Normalization strategy %s does not accept a setting for ignoreEmptyDirectories", strategy));
                this.emptyDirectoryHandling = emptyDirectoryHandling;
            }
            return this;
        }

        /**
         * The same rule applies to line endings, and here only compileClasspath() rejects a
         * non-null value.
         */
        public NormalizationBuilder withLineEndingHandling(@Nullable LineEndingHandling lineEndingHandling) {
            if (lineEndingHandling != null) {
                Preconditions.checkArgument(strategy.isLineEndingHandlingSupported(),
                        () -> String.format("Normalization strategy %s does not accept a setting for ignoreLineEndings", strategy));
                this.lineEndingHandling = lineEndingHandling;
            }
            return this;
        }

        /**
         * Each call creates a new Normalization from the builder's current settings, so a builder
         * can be built more than once.
         */
        public Normalization build() {
            return new Normalization(strategy, emptyDirectoryHandling, lineEndingHandling);
        }
    }
}
