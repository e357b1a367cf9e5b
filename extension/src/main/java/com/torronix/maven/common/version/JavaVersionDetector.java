/*
 * Finds the version of a Java or Javadoc executable by running it with a version flag and scanning
 * its merged output for the first line that looks like a version banner. Results are cached per
 * command string in a concurrent map, so a successful lookup is not launched again. A failed
 * lookup throws and stores nothing, so the next call retries it. Java and Javadoc lookups share
 * one cache keyed only by the command.
 */
package com.torronix.maven.common.version;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Singleton;

@Singleton
public class JavaVersionDetector {

    private final ConcurrentHashMap<String, JavaVersion> versionCache = new ConcurrentHashMap<>();

    /**
     * @param javaCommand the name of the Java executable to query
     * @return the Java version of the passed executable or an error
     */
    public JavaVersion getJavaVersion(String javaCommand) {
        return versionCache.computeIfAbsent(javaCommand, command -> runVersionCommand(command, "-version"));
    }

    /**
     * @param javadocCommand the name of the Javadoc executable to query
     * @return the Java version of the passed executable or an error
     */
    public JavaVersion getJavadocVersion(String javadocCommand) {
        // The -J prefix hands -version to the JVM that runs javadoc.
        return versionCache.computeIfAbsent(javadocCommand, command -> runVersionCommand(command, "-J-version"));
    }

    private static JavaVersion runVersionCommand(String command, String versionOption) {
        Process p = startVersionProcess(command, versionOption);
        // The finally block destroys the process after parsing or failure, since parsing may
        // return before the output ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return parseVersion(command, reader);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", command), e);
        } finally {
            p.destroy();
        }
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "We only execute java")
    private static Process startVersionProcess(String command, String versionOption) {
        try {
            // Stderr is merged into stdout because java -version prints its banner on stderr.
            return new ProcessBuilder(command, versionOption)
                .redirectErrorStream(true)
                .start();
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not call version command '%s %s'.", command, versionOption), e);
        }
    }

    @SuppressFBWarnings("SECRD")
    private static JavaVersion parseVersion(String javaExecutable, BufferedReader reader) {
        try {
            String versionStr = reader.readLine();
            while (versionStr != null) {
                // The whole line must match; for a line reading openjdk version "11.0.2" group 1
                // is 11.0.2, and extra text after the quote is accepted only as a date with
                // optional LTS.
                Pattern pattern = Pattern.compile("(?:java|openjdk) version \"(.+?)\"( \\d{4}-\\d{2}-\\d{2}( LTS)?)?");
                Matcher matcher = pattern.matcher(versionStr);
                if (matcher.matches()) {
                    return JavaVersion.parse(matcher.group(1));
                }
                versionStr = reader.readLine();
            }
            // Reached when the output ends without any banner line, for example when the command
            // is not a Java executable.
            throw new IllegalStateException(String.format("Could not determine Java version using executable '%s'.", javaExecutable));
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", javaExecutable), e);
        }
    }
}
