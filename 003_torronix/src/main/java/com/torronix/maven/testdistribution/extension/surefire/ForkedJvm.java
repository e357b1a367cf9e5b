/*
 * Gives a test mojo's effective JVM through a proxy: its executable, its JDK home and a Java 9
 * check, plus one default method that turns the executable into a Path.
 */
package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.reflect.DelegateProxy;
import com.torronix.reflect.NotDelegated;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Represents the effective JVM of a test mojo.
 *
 */
public interface ForkedJvm extends DelegateProxy.Wrapper<Object> {

    /**
     * The executable arrives as either a String or a File, so both are turned into a Path; any
     * other type fails the File cast.
     */
    @NotDelegated
    @SuppressFBWarnings(
        value = "SECPTI",
        justification = "Reading client-provided paths is intentional. It's a build tool after all :)"
    )
    default Path calculateJvmExecutable() {
        Object jvmExecutable = getJvmExecutable();
        return jvmExecutable instanceof String
            ? Paths.get(((String) jvmExecutable))
            : ((File) jvmExecutable).toPath();
    }

    Object getJvmExecutable();

    File getJdkHome();

    /**
     * Determines whether the JVM is at least Java 9.
     */
    boolean isJava9AtLeast();

}
