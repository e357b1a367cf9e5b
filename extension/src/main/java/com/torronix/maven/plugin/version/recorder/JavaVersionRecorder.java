/*
 * Records the Java version a mojo runs with as the input property javaVersion on its MojoContext.
 * recordJavaVersion picks the source. An explicit executable is probed through the injected
 * JavaVersionDetector, a toolchain is asked for its java tool and that path is probed the same
 * way, and otherwise JavaVersion.current() is used. When no version can be found, the mojo's
 * outputs are marked not cacheable instead, with a message naming what was unsupported.
 */
package com.torronix.maven.plugin.version.recorder;

import com.torronix.scan.eventmodel.Nullable;

import javax.inject.Inject;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.toolchain.Toolchain;

import com.torronix.maven.common.version.JavaVersion;
import com.torronix.maven.common.version.JavaVersionDetector;
import com.torronix.maven.mojo.config.property.MojoContext;

public class JavaVersionRecorder {

    private final JavaVersionDetector versionDetector;

    @Inject
    JavaVersionRecorder(JavaVersionDetector jvmVersionDetector) {
        this.versionDetector = jvmVersionDetector;
    }

    // An explicit executable wins over a toolchain; without either, the current version is recorded
    public void recordJavaVersion(@Nullable String executable, @Nullable Toolchain toolchain, MojoContext<Mojo> context) {
        if (executable != null) {
            recordExecutableVersion(executable, context);
        } else if (toolchain != null) {
            recordToolchainVersion(toolchain, context);
        } else {
            writeJavaVersion(JavaVersion.current(), context);
        }
    }

    private void recordToolchainVersion(Toolchain toolchain, MojoContext<Mojo> context) {
        // findTool returns null when the toolchain has no java tool; then nothing is recorded and
        // the outputs are marked not cacheable.
        String tool = toolchain.findTool("java");
        if (tool != null) {
            recordExecutableVersion(tool, context);
        } else {
            context.outputs().notCacheable("caching is only supported for java toolchains");
        }
    }

    private void recordExecutableVersion(String executable, MojoContext<Mojo> context) {
        try {
            JavaVersion javaVersion = versionDetector.getJavaVersion(executable);
            writeJavaVersion(javaVersion, context);
        } catch (RuntimeException e) {
            context.outputs().notCacheable("caching is only supported for java executables");
        }
    }

    private static void writeJavaVersion(JavaVersion javaVersion, MojoContext<Mojo> context) {
        // The key is javaVersion whichever source supplied the version.
        context.inputs().property("javaVersion", javaVersion.getVersion());
    }
}
