/*
 * Loads the map from server host to access key, either from an environment variable value or from
 * a keys file, and returns any failure as a value instead of throwing it. load picks the source
 * and hands the text to AccessKeyParser. It wraps the outcome in a LoadResult that holds either a
 * registry or a LoadFailure, never both. Callers check isFailure before calling the matching
 * getter, and LoadFailure.toException turns a failure into a message that names the failing
 * source.
 */
package com.torronix.scan.plugin.internal.accesskey;

import com.torronix.enterprise.agent.common.InvalidStateAccessException;
import com.torronix.scan.eventmodel.Nullable;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class AccessKeyLoader {


    /**
     * The two factories always leave one of the two fields null, so isFailure alone decides which
     * getter may be called.
     */
    public static class LoadResult {
        private final LoadFailure failure;
        private final AccessKeyRegistry registry;

        private LoadResult(LoadFailure failure, AccessKeyRegistry registry) {
            this.failure = failure;
            this.registry = registry;
        }

        public static LoadResult success(AccessKeyRegistry registry) {
            return new LoadResult(null, registry);
        }
        public static LoadResult failure(LoadFailure failure) {
            return new LoadResult(failure, null);
        }

        public boolean isFailure() {
            return failure != null;
        }

        /**
         * Both getters throw InvalidStateAccessException when called in the wrong state, instead
         * of returning null.
         */
        public LoadFailure getFailure() {
            if (!isFailure()) {
                throw new InvalidStateAccessException();
            }
            return failure;
        }

        public AccessKeyRegistry getRegistry() {
            if (isFailure()) {
                throw new InvalidStateAccessException();
            }
            return registry;
        }

        /**
         * Each factory fills either parseError or ioException and leaves the other null. fromEnv
         * tells which source failed to parse, and ofIoError always sets it to false, because only
         * the file is read through I/O.
         */
        public static class LoadFailure {
            public final boolean fromEnv;
            @Nullable public final String parseError;
            @Nullable public final IOException ioException;

            private LoadFailure(boolean fromEnv, @Nullable String parseError, @Nullable IOException ioException) {
                this.fromEnv = fromEnv;
                this.parseError = parseError;
                this.ioException = ioException;
            }

            public static LoadFailure ofParseError(boolean fromEnv, String parseError) {
                return new LoadFailure(fromEnv, parseError, null);
            }
            public static LoadFailure ofIoError(IOException ioException) {
                return new LoadFailure(false, null, ioException);
            }

            /**
             * The I/O error is checked first, then the source flag. envVarName is used only for an
             * environment parse failure, and file is used for the other two cases.
             */
            public RuntimeException toException(String envVarName, File file) {
                if (ioException != null) {
                    return new RuntimeException(
                        "Failed to read Gradle Enterprise access key file: " + file.getAbsolutePath(), ioException);
                }
                if (fromEnv) {
                    return new RuntimeException(
                        "Failed to parse " + envVarName + " environment variable: " + parseError + ".");
                }
                return new RuntimeException("Failed to parse " + file.getAbsolutePath() + ": " + parseError + ".");
            }
        }
    }



    /**
     * A non-null environment value wins, and the file is then not read even if it exists. With no
     * environment value and no file, loading succeeds with the empty registry, so a missing file
     * is not an error.
     */
    public static LoadResult load(String envVarValue, File file) {
        if (envVarValue == null) {
            if (file.exists()) {
                return loadFromFile(file);
            } else {
                return LoadResult.success(AccessKeyRegistry.EMPTY);
            }
        } else {
            return loadFromEnv(envVarValue); 
        }
    }

    private static LoadResult loadFromEnv(String envVarValue) {
        AccessKeyParser.ParseResult result = AccessKeyParser.parseValue(envVarValue);
        if (result.isFailure()) {
            return LoadResult.failure(LoadResult.LoadFailure.ofParseError(true, result.getParseError()));
        } else {
            return LoadResult.success(result.getRegistry());
        }
    }

    private static LoadResult loadFromFile(File file) {
        // try-with-resources closes the reader whether parsing succeeds or fails. An IOException
        // from opening, reading or closing becomes an I/O failure instead of propagating.
        try (FileReader fileReader = new FileReader(file)) {
            AccessKeyParser.ParseResult result = AccessKeyParser.parse(fileReader);
            if (result.isFailure()) {
                return LoadResult.failure(LoadResult.LoadFailure.ofParseError(false, result.getParseError()));
            } else {
                return LoadResult.success(result.getRegistry());
            }
        } catch (IOException ex) {
            return LoadResult.failure(LoadResult.LoadFailure.ofIoError(ex));
        }
    }


}
