/*
 * Extends the Maven template context with environment variables, user name and IP addresses, all
 * taken from one SystemInfo supplier.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.environment.system.SystemInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;

@SuppressWarnings("UnstableApiUsage")
public class SpringEvaluationContext extends MavenEvaluationContext implements SpringTemplateEvaluationContext {

    private final Supplier<SystemInfo> systemInfoSupplier;

    public static SpringTemplateEvaluationContext create(MavenSession session) {
        // Builds a context with no project, so getPom returns null and basedir falls back to the
        // request or working directory. The memoized supplier collects system info on first use
        // and reuses it for every later call.
        return new SpringEvaluationContext(session, null, Suppliers.memoize(SystemInfo::collect));
    }

    SpringEvaluationContext(
        MavenSession session,
        @Nullable MavenProject project,
        Supplier<SystemInfo> systemInfoSupplier
    ) {
        super(session, project);
        this.systemInfoSupplier = systemInfoSupplier;
    }

    @Nullable
    @Override
    public MavenProject getPom() {
        return getProject();
    }

    @Override
    public Map<String, String> getEnv() {
        return systemInfoSupplier.get().getEnvironmentVariables();
    }

    @Nullable
    @Override
    public String getUsername() {
        return systemInfoSupplier.get().getUsername();
    }

    @Nullable
    @Override
    public List<String> getIpAddresses() {
        // A null address list from SystemInfo is passed through as null; otherwise each address
        // becomes its textual form via getHostAddress, in the same order.
        List<InetAddress> ipAddresses = systemInfoSupplier.get().getIpAddresses();
        if (ipAddresses == null) {
            return null;
        }
        return ipAddresses.stream()
            .map(InetAddress::getHostAddress)
            .collect(Collectors.toList());
    }

}
