/*
 * Loads access keys from the value of an environment variable when one is given, otherwise from a
 * keys file, parsing either source with AccessKeyParser. The outcome comes back as a LoadResult
 * rather than as a thrown exception, holding either a registry or a Failure. Callers test
 * isFailure before calling the matching getter. They may then turn a Failure into a
 * RuntimeException whose message names the source that failed.
 */
package com.torronix.enterprise.agent.accesskey;

import com.torronix.enterprise.agent.accesskey.parser.AccessKeyParser;
import com.torronix.enterprise.agent.accesskey.parser.ParseResult;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class AccessKeyReader {

    /**
     * Either-style result: each factory fills one side and leaves the other null, and isFailure
     * tells which side is filled.
     */
    public static class LoadResult {

        private final Failure failure;

        private final AccessKeyRegistry registry;

        private LoadResult(Failure failure, AccessKeyRegistry registry) {
            this.failure = failure;
            this.registry = registry;
        }

        public static LoadResult ofRegistry(AccessKeyRegistry registry) {
            return new LoadResult(null, registry);
        }

        public static LoadResult ofFailure(Failure failure) {
            return new LoadResult(failure, null);
        }

        public boolean isFailure() {
            return failure != null;
        }

        /**
         * Throws IllegalStateException when the result holds a registry, so callers must check
         * isFailure before asking for the failure.
         */
        public Failure getFailure() {
            if (!isFailure()) {
                throw new IllegalStateException();
            }
            return failure;
        }

        /**
         * The converse guard: a failure result throws here instead of handing back a null
         * registry.
         */
        public AccessKeyRegistry getRegistry() {
            if (isFailure()) {
                throw new IllegalStateException();
            }
            return registry;
        }

        public static class Failure {

            /**
             * True only for parse errors in the environment value; I/O failures always record
             * false, because only the file path performs I/O.
             */
            public final boolean fromEnv;

            public final String parseError;

            public final IOException ioException;

            private Failure(boolean fromEnv, String parseError, IOException ioException) {
                this.fromEnv = fromEnv;
                this.parseError = parseError;
                this.ioException = ioException;
            }

            public static Failure ofParseError(boolean fromEnv, String parseError) {
                return new Failure(fromEnv, parseError, null);
            }

            public static Failure ofIoError(IOException ioException) {
                return new Failure(false, null, ioException);
            }

            /**
             * Picks the message by precedence: an I/O error wins, then an environment parse error,
             * then a file parse error. The variable name is used only in the environment case and
             * the file path only in the other two, and both parse messages get a full stop
             * appended here.
             */
            public RuntimeException toRuntimeException(String variableName, File accessKeysFile) {
                if (ioException != null) {
                    return new RuntimeException("Failed to read Gradle Enterprise access key file: " + accessKeysFile.getAbsolutePath(), ioException);
                } else if (fromEnv) {
                    return new RuntimeException("Failed to parse " + variableName + " environment variable: " + parseError + ".");
                } else {
                    return new RuntimeException("Failed to parse " + accessKeysFile.getAbsolutePath() + ": " + parseError + ".");
                }
            }

        }

    }

    /**
     * A non-null environment value is used even when the file exists, so the file is never read in
     * that case.
     */
    public static LoadResult load(String envVarValue, File accessKeysFile) {
        if (envVarValue == null) {
            if (accessKeysFile.exists()) {
                return loadFromFile(accessKeysFile);
            } else {
                // Neither environment variable nor file: no access keys
                return LoadResult.ofRegistry(AccessKeyRegistry.EMPTY);
            }
        } else {
            return loadFromEnvironment(envVarValue);
        }
    }

    private static LoadResult loadFromEnvironment(String envVarValue) {
        ParseResult parseResult = AccessKeyParser.parse(envVarValue);
        if (parseResult.hasError()) {
            return LoadResult.ofFailure(LoadResult.Failure.ofParseError(true, parseResult.errorMessage()));
        } else {
            return LoadResult.ofRegistry(parseResult.value());
        }
    }

    private static LoadResult loadFromFile(File accessKeysFile) {
        // try-with-resources closes the reader on every path, and an IOException from opening,
        // reading or closing becomes an I/O Failure instead of propagating.
        try (FileReader reader = new FileReader(accessKeysFile)) {
            ParseResult parseResult = AccessKeyParser.parse(reader);
            if (parseResult.hasError()) {
                return LoadResult.ofFailure(LoadResult.Failure.ofParseError(false, parseResult.errorMessage()));
            } else {
                return LoadResult.ofRegistry(parseResult.value());
            }
        } catch (IOException e) {
            return LoadResult.ofFailure(LoadResult.Failure.ofIoError(e));
        }
    }

}
