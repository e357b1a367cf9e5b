package com.torronix.maven.testing.hooks;

import com.torronix.maven.caching.disabled.CommandLine;
import com.torronix.maven.caching.internal.extraction.config.MojoProperty;
import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.maven.internal.cache.mojo.config.MojoClasses;
import com.torronix.maven.mojo.config.property.MojoContext;
import com.torronix.maven.mojo.config.property.MojoInterceptor;
import com.torronix.maven.mojo.config.property.PropertyAccessor;
import com.torronix.maven.plugin.version.recorder.JavaVersionRecorder;
import com.torronix.maven.plugin.version.recorder.JvmArgsCollector;
import com.torronix.maven.plugin.version.recorder.SystemPropertiesCollector;

import java.util.Map;

import javax.inject.Inject;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.toolchain.Toolchain;

/**
 * Declares what surefire and failsafe executions share: the Java version of the forked JVM, its
 * argLine and its system property variables. The surefire and failsafe hooks decide cacheability.
 */
class DefaultHook implements MojoInterceptor, Hook {
    private static final String ABSTRACT_SUREFIRE_MOJO_CLASS = "org.apache.maven.plugin.surefire.AbstractSurefireMojo";

    private final JavaVersionRecorder javaVersionRecorder;

    @Inject
    DefaultHook(JavaVersionRecorder javaVersionRecorder) {
        this.javaVersionRecorder = javaVersionRecorder;
    }

    @Override
    public void apply(MojoContext<Mojo> ctx) {
        if (!MojoClasses.isClass(ABSTRACT_SUREFIRE_MOJO_CLASS, ctx.getSource().getClass())) {
            return;
        }
        PropertyAccessor accessor = PropertyAccessor.of(ctx.getSource());
        MojoProperty<String> jvm = accessor.property("jvm", String.class);
        MojoProperty<Toolchain> toolchain = accessor.property("toolchain", Toolchain.class);
        // The executable itself is machine specific: its Java version is the input.
        ctx.inputs().ignore("jvm");
        javaVersionRecorder.recordJavaVersion(jvm.hasValue() ? jvm.getValue() : null, toolchain.hasValue() ? toolchain.getValue() : null, ctx);

        ctx.forTypedProperty("argLine", CommandLine.class, argLine -> new JvmArgsCollector().collect(argLine));
        ctx.forTokenProperty("systemPropertyVariables", new TypeToken<Map<String, String>>() {
        }, properties -> new SystemPropertiesCollector().collect(properties));
    }
}
