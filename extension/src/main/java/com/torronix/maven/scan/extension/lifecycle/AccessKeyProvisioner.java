/*
 * Runs access-key provisioning for Maven when the MvnAccessKeyProvisioner interface asks for it.
 * provision() first builds the tool/agent version pair from the running Maven and agent versions.
 * It then wraps the Maven logger in a lazily created adapter behind a FeedbackReporter. These, the
 * shared mutable server, the keys.properties file in the storage directory, system info and a
 * public hostname holder go to the internal provisioner, which does the work. The singleton itself
 * only records whether provision() has been called.
 */
package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.mojo.MvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.logging.LoggerAdapter;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildAgentVersion;
import com.torronix.scan.version.ToolVersionParser;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.plugin.internal.env.system.PublicHostnameHolder;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.codehaus.plexus.logging.Logger;

@Singleton
public final class AccessKeyProvisioner implements MvnAccessKeyProvisioner {

    private final StorageDirectoryProvider storageDirectoryProvider;
    private final Logger mavenLogger;
    private final MutableServer mutableBuildScanServer;
    /**
     * Set by provision() and read through isProvisioned(); nothing resets it.
     */
    private boolean provisioned;

    @Inject
    public AccessKeyProvisioner(StorageDirectoryProvider storageDirectoryProvider, Logger mavenLogger, MutableServer mutableBuildScanServer) {
        this.storageDirectoryProvider = storageDirectoryProvider;
        this.mavenLogger = mavenLogger;
        this.mutableBuildScanServer = mutableBuildScanServer;
    }

    boolean isProvisioned() {
        return provisioned;
    }

    @Override
    public void provision() {
        // The flag is set before any work, so isProvisioned() reports true even if the steps below
        // throw.
        this.provisioned = true;

        BuildAgentToolVersion agentToolVersion = BuildAgentToolVersion.forMaven(
            ToolVersionParser.parse(AgentToolInfo.getVersion()),
            BuildAgentVersion.parse(CurrentBuildAgentVersion.get())
        );

        // LazyValue defers creating the adapter until the provisioner first reports a message.
        LazyValue<BuildScanLogger> logger = new LazyValue<>(() -> new LoggerAdapter(mavenLogger, true));
        FeedbackReporter feedbackReporter = new FeedbackReporter(logger);

        // Same directory and file name that ScanLifecycleParticipant loads keys from when it is
        // constructed.
        File accessKeysFile = new File(storageDirectoryProvider.getDirectory(), "keys.properties");
        new com.torronix.scan.plugin.internal.accesskey.provision.AccessKeyProvisioner(
            feedbackReporter,
            mutableBuildScanServer,
            agentToolVersion,
            accessKeysFile,
            com.torronix.scan.plugin.internal.env.system.SystemInfo.current(),
            PublicHostnameHolder.create()
        ).provision();
    }
}
