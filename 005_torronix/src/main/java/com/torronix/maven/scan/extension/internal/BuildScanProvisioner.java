/*
 * Starts access-key provisioning for a Maven build in a single provision() call. It pairs the
 * Maven version with the build agent version, wraps the Maven logger in a logging sink and
 * resolves the storage directory. These go to AccessKeyProvisioning together with a scan
 * configuration built by BuildScanSettings, and that provisioning runs at once. A flag records
 * that provision() was entered, and the package-private isProvisioned() reads it.
 */
package com.torronix.maven.scan.extension.internal;

import com.google.inject.Inject;
import com.torronix.enterprise.agent.storage.StorageDirectories;
import com.torronix.enterprise.version.buildagent.BuildAgentTool;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.inject.Component;
import com.torronix.maven.mojo.MvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.logging.MavenLoggerAdapter;
import com.torronix.maven.scan.extension.internal.settings.BuildScanSettings;
import com.torronix.scan.plugin.internal.accesskey.provisioning.AccessKeyProvisioning;
import com.torronix.scan.plugin.internal.client.agent.AgentIdentity;
import com.torronix.scan.plugin.internal.client.agent.AgentRuntime;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.io.File;

import org.codehaus.plexus.logging.Logger;

@Component
public final class BuildScanProvisioner implements MvnAccessKeyProvisioner {

    private final StorageDirectoryProvider storageDirectoryProvider;
    private final Logger mavenLogger;
    private final BuildScanSettings configurationFactory;
    /**
     * Set as the first step of provision(), so it reads true even if a later step throws.
     */
    private boolean provisioned;

    @Inject
    public BuildScanProvisioner(
        StorageDirectoryProvider storageDirectoryProvider,
        Logger mavenLogger,
        BuildScanSettings configurationFactory
    ) {
        this.storageDirectoryProvider = storageDirectoryProvider;
        this.mavenLogger = mavenLogger;
        this.configurationFactory = configurationFactory;
    }

    @Override
    public void provision() {
        provisioned = true;
        // Pairs the running Maven version with the build agent's own version, so provisioning
        // knows both the tool and the agent.
        BuildAgentToolVersion buildAgentVersion =
                BuildAgentToolVersion.of(MavenToolVersion.current(), CurrentBuildAgentVersion.get());
        LoggingSink loggingSink = new LoggingSink(new MavenLoggerAdapter(mavenLogger, true));
        // The provider's Optional is read with get(), so provision() needs a storage directory to
        // be configured; an empty Optional throws NoSuchElementException before provisioning
        // starts.
        File storageDir = StorageDirectories.resolve(storageDirectoryProvider.getStorageDirectory().get().toFile());
        // The scan configuration is built fresh on each call, so it reflects the current settings,
        // including a proxy only when an execution request has already been given to the settings.
        new AccessKeyProvisioning(
                loggingSink,
                configurationFactory.createBuildScanConfig(),
                buildAgentVersion,
                storageDir,
                AgentRuntime.current(),
                AgentIdentity.forTool(BuildAgentTool.MAVEN)
        ).run(null);
    }

    boolean isProvisioned() {
        return provisioned;
    }
}
