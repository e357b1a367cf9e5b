/*
 * Records the major Java version that a plugin execution will run on as the input "javaVersion",
 * or marks outputs not cacheable when that version cannot be found. An explicit executable wins
 * over a toolchain, and with neither, the version of the JVM running the build is used. A
 * toolchain counts only through its java tool, which then takes the same executable path.
 */
package com.torronix.maven.cache.support.jvm;

import com.torronix.maven.cache.support.BuildContext;
import com.torronix.scan.eventmodel.Nullable;

import java.io.File;

import javax.inject.Inject;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.toolchain.Toolchain;
import org.gradle.api.JavaVersion;
import org.gradle.internal.jvm.Jvm;

public class JavaVersionReporter {

    private final JavaVersionParser versionParser;

    @Inject
    JavaVersionReporter(JavaVersionParser jvmVersionDetector) {
        this.versionParser = jvmVersionDetector;
    }

    /**
     * Add java version to the build context.
     *
     * @param executable The java executable, or {@code null} if not configured.
     * @param toolchain The toolchain, or {@code null} if not configured.
     * @param context The target {@link BuildContext}.
     */
    public void report(@Nullable String executable, @Nullable Toolchain toolchain, BuildContext<Mojo> context) {
        if (executable != null) {
            reportExecutable(executable, context);
        } else if (toolchain != null) {
            reportToolchain(toolchain, context);
        } else {
            reportVersion(JavaVersion.current(), context);
        }
    }

    private void reportToolchain(Toolchain toolchain, BuildContext<Mojo> context) {
        // A toolchain with no java tool (findTool returns null) makes the outputs not cacheable.
        String tool = toolchain.findTool("java");
        if (tool != null) {
            reportExecutable(tool, context);
        } else {
            context.outputs().notCacheableBecause("caching is only supported for java toolchains");
        }
    }

    private void reportExecutable(String executable, BuildContext<Mojo> context) {
        try {
            // Takes the executable's grandparent as Java home, e.g. /opt/jdk/bin/java gives
            // /opt/jdk; a bare "java" has no parent, so the NullPointerException that follows is
            // caught below.
            File javaHome = new File(executable).getParentFile().getParentFile();
            JavaVersion javaVersion = versionParser.fromJvm(Jvm.forHome(javaHome));
            reportVersion(javaVersion, context);
        } catch (RuntimeException e) {
            context.outputs().notCacheableBecause("caching is only supported for java executables");
        }
    }

    private void reportVersion(JavaVersion javaVersion, BuildContext<Mojo> context) {
        // Records only the major version, e.g. "8" for a 1.8 JVM, so updates within one major
        // version give the same input.
        context.inputs().property("javaVersion", javaVersion.getMajorVersion());
    }

}
