/*
 * Finds the version of a Java tool by running the executable with its version flag and scanning
 * the combined output for a "java version" or "openjdk version" line. A successful result is
 * cached per command string in a concurrent map. A failed run throws and stores nothing, so the
 * next call for that command launches the process again. The child process is destroyed once
 * reading ends, whether or not a version was found.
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
@SuppressFBWarnings(value = "SECRD", justification = "The non greedy regex contains the value of java.version and follows a well-known pattern")
public class JavaVersionDetector {
    /**
     * The whole line must match. Group 1 lazily captures the quoted version, and an optional date
     * and LTS suffix may follow. For example, openjdk version "17.0.2" 2022-01-18 LTS yields
     * 17.0.2.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(?:java|openjdk) version \"(.+?)\"( \\d{4}-\\d{2}-\\d{2}( LTS)?)?");

    private final ConcurrentHashMap<String, JavaVersion> versionCache = new ConcurrentHashMap<>();

    public JavaVersion detect(VersionCommand type, String command) {
        // computeIfAbsent stores a value only when runVersionCommand returns normally. An
        // exception propagates to the caller and leaves no entry behind.
        return versionCache.computeIfAbsent(command, cmd -> runVersionCommand(cmd, type.versionOption));
    }

    private static JavaVersion runVersionCommand(String command, String versionOption) {
        Process versionProcess = startProcess(command, versionOption);
        // Output is decoded with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(versionProcess.getInputStream()))) {
            return parseVersion(command, reader);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", command), e);
        } finally {
            // Runs on every path, so the tool never outlives the first matching line or an error.
            versionProcess.destroy();
        }
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "We only execute java")
    private static Process startProcess(String command, String versionOption) {
        try {
            return new ProcessBuilder(command, versionOption)
                .redirectErrorStream(true)
                .start();
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not call version command '%s %s'.", command, versionOption), e);
        }
    }

    @SuppressFBWarnings(value = "SECRD")
    private static JavaVersion parseVersion(String executable, BufferedReader reader) {
        try {
            String versionStr = reader.readLine();
            while (versionStr != null) {
                Matcher matcher = VERSION_PATTERN.matcher(versionStr);
                // Lines that don't match, such as notices printed before the banner, are skipped.
                if (matcher.matches()) {
                    return JavaVersion.parse(matcher.group(1));
                }
                versionStr = reader.readLine();
            }
            // Reached only when the output ends without any matching line.
            throw new IllegalStateException(String.format("Could not determine Java version using executable '%s'.", executable));
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", executable), e);
        }
    }

    /**
     * Java commands that used for getting the Java version.
     */
    public enum VersionCommand {
        JAVA("-version"),
        /**
         * For javac and javadoc, -J passes -version to the JVM that runs the tool, so they report
         * that runtime's version.
         */
        JAVAC("-J-version"),
        JAVADOC("-J-version");

        private final String versionOption;

        VersionCommand(String versionOption) {
            this.versionOption = versionOption;
        }

        /**
         * @return 小写 command 名字
         */
        public String getCommandName() {
            // Locale.ROOT keeps the result stable under any default locale, e.g. JAVADOC becomes
            // javadoc even under Turkish casing rules.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
