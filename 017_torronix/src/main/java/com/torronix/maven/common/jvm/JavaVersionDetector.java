/*
 * Finds the Java version behind a tool executable by running it with that tool's version flag,
 * reading its merged output line by line, and parsing the first line that matches the version
 * banner. Results are cached per command string in a concurrent map held by the singleton, so an
 * executable whose version was found is not launched again. Launch, read and parse failures
 * surface as unchecked exceptions and leave no cache entry, so a later call retries.
 */
package com.torronix.maven.common.jvm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Singleton;

@Singleton
public class JavaVersionDetector {

    private final ConcurrentHashMap<String, JavaVersion> versionsByCommand = new ConcurrentHashMap<>();

    public enum JavaTool {
        JAVA("-version"),
        /**
         * javac and javadoc take -J-version, which passes -version on to the JVM running the tool.
         */
        JAVAC("-J-version"),
        JAVADOC("-J-version");

        private final String versionOption;

        JavaTool(String versionOption) {
            this.versionOption = versionOption;
        }

        public String getLowerName() {
            return name().toLowerCase(Locale.US);
        }
    }

    public JavaVersion getVersion(JavaTool type, String command) {
        // Keyed by command alone, so a later call for the same command with a different tool type
        // gets the cached version.
        return versionsByCommand.computeIfAbsent(command, cmd -> detectVersion(cmd, type.versionOption));
    }

    private static JavaVersion detectVersion(String command, String versionOption) {
        Process versionProcess = startProcess(command, versionOption);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(versionProcess.getInputStream()))) {
            return parseVersion(command, reader);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", command), e);
        } finally {
            // The process is destroyed even after a successful parse, once the matching line has
            // been read.
            versionProcess.destroy();
        }
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "We only execute java")
    private static Process startProcess(String command, String versionOption) {
        try {
            // Merging stderr into stdout matters because java prints its version banner on stderr.
            return new ProcessBuilder(command, versionOption).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not call version command '%s %s'.", command, versionOption), e);
        }
    }

    @SuppressFBWarnings("SECRD")
    private static JavaVersion parseVersion(String executable, BufferedReader reader) {
        try {
            for (String versionStr = reader.readLine(); versionStr != null; versionStr = reader.readLine()) {
                // E.g. a line reading java version "1.8.0_292" matches and hands 1.8.0_292 on; an
                // optional date and LTS suffix may follow the closing quote.
                Matcher matcher = Pattern.compile("(?:java|openjdk) version \"(.+?)\"( \\d{4}-\\d{2}-\\d{2}( LTS)?)?").matcher(versionStr);
                if (matcher.matches()) {
                    return JavaVersion.fromVersionString(matcher.group(1));
                }
            }
            throw new IllegalStateException(String.format("Could not determine Java version using executable '%s'.", executable));
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", executable), e);
        }
    }

}
