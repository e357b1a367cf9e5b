/*
 * Runs the shared access-key provisioning tool for a Maven build. It wires in the Maven agent name
 * and the current agent version, a feedback reporter that writes to the Plexus logger, the
 * configured build scan server, and a keys.properties file. The tool then runs synchronously on
 * the calling thread. The provisioned flag records that provisioning was requested, and callers in
 * this package can read it through isProvisioned().
 */
package com.torronix.maven.scan.extension.internal;

import com.torronix.enterprise.version.buildagent.BuildAgent;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.mojo.MvnAccessKeyProvisioner;
import com.torronix.maven.scan.extension.internal.logging.LoggerAdapter;
import com.torronix.scan.plugin.internal.accesskey.provisioning.AccessKeyProvisioningTool;
import com.torronix.scan.plugin.internal.client.info.RuntimeInfo;
import com.torronix.scan.plugin.internal.client.info.UserAgent;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;
import com.torronix.scan.plugin.internal.server.config.BuildScanServer;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.codehaus.plexus.logging.Logger;

@Singleton
public final class MavenAccessKeyProvisioner implements MvnAccessKeyProvisioner {

  private final StorageDirectoryProvider storageDirectory;
  private final Logger logger;
  private final BuildScanServer buildScanServer;
  private boolean provisioned;

  @Inject
  public MavenAccessKeyProvisioner(StorageDirectoryProvider storageDirectory, Logger logger, BuildScanServer buildScanServer) {
    this.storageDirectory = storageDirectory;
    this.logger = logger;
    this.buildScanServer = buildScanServer;
  }

  boolean isProvisioned() {
    return provisioned;
  }

  @Override
  public void provision() {
    // The flag is set before any work starts, so isProvisioned() returns true even if building the
    // tool arguments or running the tool throws.
    provisioned = true;

    BuildAgentToolVersion agentToolVersion = BuildAgentToolVersion.of(MavenAgentTool.current(), CurrentBuildAgentVersion.get());

    MavenFeedbackReporter output = new MavenFeedbackReporter(new LoggerAdapter(logger, true));

    // The keys file is placed directly in the storage directory root and is passed to the tool,
    // which reads and writes keys there.
    File accessKeysFile4Tool = new File(storageDirectory.getStorageDirectorySupplier().get().toFile(), "keys.properties");

    new AccessKeyProvisioningTool(
      output,
      buildScanServer,
      agentToolVersion,
      accessKeysFile4Tool,
      RuntimeInfo.create(),
      UserAgent.of(BuildAgent.MAVEN)
    ).run();
  }

}
