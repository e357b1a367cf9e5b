/*
 * Finds the Java version of an executable by running it with a version flag and scanning its
 * combined output for the version line. fromJvm and fromCommand pass -version; fromJavadocCommand
 * passes -J-version, which javadoc hands on to the JVM it runs on. The child process is destroyed
 * once reading ends, and output with no matching line ends in IllegalStateException.
 */
package com.torronix.maven.cache.support.jvm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.JavaVersion;
import org.gradle.internal.jvm.JavaInfo;

public class JavaVersionParser {

    public JavaVersion fromJvm(JavaInfo jvm) {
        return fromCommand(jvm.getJavaExecutable().getPath());
    }

    public JavaVersion fromCommand(String javaCommand) {
        return getVersionFromCommand(javaCommand, "-version");
    }

    public JavaVersion fromJavadocCommand(String javadocCommand) {
        return getVersionFromCommand(javadocCommand, "-J-version");
    }

    private JavaVersion getVersionFromCommand(String javadocCommand, String s) {
        Process versionProcess = startVersionProcess(javadocCommand, s);
        // try-with-resources closes the reader. This catch only sees an IOException from close,
        // because parseVersion handles read errors itself; IllegalStateException from parseVersion
        // passes through.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(versionProcess.getInputStream()))) {
            return parseVersion(javadocCommand, reader);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", javadocCommand), e);
        } finally {
            // Destroying in finally stops a child that is still running, whether parsing succeeded
            // or failed.
            versionProcess.destroy();
        }
    }

    private Process startVersionProcess(String command, String versionOption) {
        try {
            // java prints its version banner on standard error, so merging it into standard output
            // lets one reader see it.
            return new ProcessBuilder(command, versionOption).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not call version command '%s %s'.", command, versionOption), e);
        }
    }

    @SuppressFBWarnings("SECRD")
    private JavaVersion parseVersion(String javaExecutable, BufferedReader reader) {
        try {
            String versionStr;
            while ((versionStr = reader.readLine()) != null) {
                // e.g. the line `openjdk version "17.0.2"` matches and group 1 is "17.0.2"; an
                // optional trailing date in digits with optional " LTS" is also accepted.
                // matches() needs the whole line to fit, so lines with other text are skipped.
                Matcher matcher = Pattern.compile("(?:java|openjdk) version \"(.+?)\"( \\d{4}-\\d{2}-\\d{2}( LTS)?)?").matcher(versionStr);
                if (matcher.matches()) {
                    return JavaVersion.toVersion(matcher.group(1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not determine Java version using executable '%s'.", javaExecutable), e);
        }
        // Reached when the output ends without any matching line.
        throw new IllegalStateException(String.format("Could not determine Java version using executable '%s'.", javaExecutable));
    }
}
