/*
 * Guice module that decides, while Maven builds its injector, whether the extension binds any
 * services at all. configure runs its checks in a fixed order: the jar's install location, the
 * skip check, binding the detected Maven and agent versions, the minimum Maven version and, inside
 * Maven Daemon, the daemon's minimum version. Only when every check passes does it install
 * ServicesModule. Any Exception raised along the way, including the install-location failure, is
 * passed to DevelocityException.report under "setup" instead of escaping configure. ServicesModule
 * installs the feature modules, registers the lifecycle components and supplies build-scoped
 * providers.
 */
package com.torronix.maven.bootstrap;

import com.google.inject.Provides;
import com.torronix.develocity.agent.maven.DevelocityMavenAgent;
import com.torronix.develocity.agent.maven.api.DevelocityListener;
import com.torronix.develocity.agent.maven.cache.extension.internal.api.DefaultBuildCacheApi;
import com.torronix.develocity.agent.maven.facade.DevelocityApiFacade;
import com.torronix.develocity.agent.maven.scan.extension.internal.api.DefaultBuildScanApi;
import com.torronix.develocity.agent.shared.info.BuildAgentInfo;
import com.torronix.develocity.agent.shared.info.BuildAgentType;
import com.torronix.develocity.agent.shared.info.DefaultBuildAgentInfo;
import com.torronix.enterprise.version.VersionNumber;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.capability.ToolCapability;
import com.torronix.maven.cache.extension.plugin.CachePluginModule;
import com.torronix.maven.common.CommonModule;
import com.torronix.maven.common.ExtensionSkipCheck;
import com.torronix.maven.common.VersionRequirements;
import com.torronix.maven.common.configuration.ExtensionConfiguration;
import com.torronix.maven.common.integration.MavenIntegration;
import com.torronix.maven.common.logging.DevelocityException;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.maven.common.scope.ModuleBase;
import com.torronix.maven.internal.DevelocityLifecycleManager;
import com.torronix.maven.internal.LegacyModelProcessor;
import com.torronix.maven.internal.MavenStateCleaner;
import com.torronix.maven.internal.ModernModelProcessor;
import com.torronix.maven.internal.VersionedModelProcessor;
import com.torronix.maven.scan.extension.BuildScanModule;
import com.torronix.maven.scan.extension.internal.MavenVersionDetector;
import com.torronix.maven.testdistribution.extension.TestDistributionModule;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Collections;
import java.util.List;

import javax.inject.Named;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.model.building.ModelProcessor;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@jakarta.inject.Named
@SuppressWarnings("UnstableApiUsage")
public class DevelocityMavenExtension extends ModuleBase {

    private static final Logger logger = LoggerFactory.getLogger(DevelocityMavenExtension.class);

    @Override
    protected void configure() {
        try {
            // Runs before the skip check, so a misplaced jar is reported even when the extension
            // would be skipped. Its IllegalStateException lands in the outer catch, which ends
            // configure before anything is bound.
            checkInstallLocation();

            if (ExtensionSkipCheck.INSTANCE.shouldSkip()) {
                // bind nothing if the extension is to be skipped
                return;
            }

            // Combines the Maven version detected at runtime with this agent's own version;
            // capability checks in this module and in CachingMojoExecutionLifecycle read the bound
            // instance.
            BuildAgentToolVersion buildAgentToolVersion = BuildAgentToolVersion.create(
                MavenVersionDetector.detect(),
                CurrentBuildAgentVersion.get());
            // Bound before the version checks, so this one binding is already in place when those
            // checks return early.
            bind(BuildAgentToolVersion.class).toInstance(buildAgentToolVersion);
            if (VersionRequirements.isMavenTooOld(buildAgentToolVersion.toolVersion)) {
                // warn about unsupported versions of Maven
                VersionRequirements.unsupportedVersionMessage(buildAgentToolVersion.agentVersion, buildAgentToolVersion.toolVersion)
                    .forEach(logger::warn);
                // bind nothing
                return;
            }
            try {
                // Class.forName succeeds only when the Maven Daemon server class can be loaded; in
                // a plain Maven run it throws ClassNotFoundException, which skips this check.
                VersionNumber mavenDaemonVersion = VersionNumber.parse(
                    Class.forName("org.mvndaemon.mvnd.daemon.Server").getPackage().getImplementationVersion()
                );
                // For example, a daemon version 1.0.2 is lower than 1.0.3, so a warning is logged
                // and configure returns without installing ServicesModule; 1.0.3 itself passes.
                if (mavenDaemonVersion.isLowerThan("1.0.3")) {
                    logger.warn(
                        "Version {} of the Develocity Maven extension requires Maven Daemon 1.0.3 or later\n" +
                            "You are currently using Maven Daemon {}.",
                        buildAgentToolVersion.agentVersion.asString(),
                        mavenDaemonVersion.toDisplayString()
                    );
                    return;
                }
            } catch (ClassNotFoundException ignore) {
                //ignore
            }

            // Reached only after every check above has passed without returning.
            install(new ServicesModule());
        } catch (Exception e) {
            DevelocityException.report("setup", e);
        }
    }

    /**
     * Throws only when this jar lies inside the Maven home's lib folder but not inside lib/ext. A
     * missing code source, location or maven.home ends the check silently, as do the
     * SecurityException, IOException and URISyntaxException caught at the end.
     */
    @SuppressFBWarnings(
        value = "PATH_TRAVERSAL_IN",
        justification = "The content of the file is never read, the path is only safety-checked to make certain the jar is in the right folder"
    )
    private void checkInstallLocation() {
        try {
            CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                return;
            }
            URL location = codeSource.getLocation();
            if (location == null) {
                return;
            }
            File jar = Paths.get(location.toURI()).toFile();
            String mavenHomeProperty = System.getProperty("maven.home");
            if (mavenHomeProperty == null) {
                return;
            }
            Path mavenHome = new File(mavenHomeProperty).toPath();
            Path libFolder = mavenHome.resolve("lib");
            Path libExtFolder = libFolder.resolve("ext");
            // With maven.home at /opt/maven, /opt/maven/lib/ext/x.jar passes and
            // /opt/maven/lib/x.jar throws. Canonical paths resolve links and relative parts before
            // comparing, and the appended separator stops a sibling folder such as
            // /opt/maven/library from matching lib.
            if (jar.getCanonicalPath().startsWith(libFolder.toFile().getCanonicalPath() + File.separator) &&
                !jar.getCanonicalPath().startsWith(libExtFolder.toFile().getCanonicalPath() + File.separator)) {
                throw new IllegalStateException("Develocity Maven extension (" + jar.getCanonicalPath() + ") " +
                    "is located under the 'lib' folder of the Maven installation. " +
                    "Please move it to the 'lib/ext' folder instead.");
            }
        } catch (SecurityException | IOException | URISyntaxException ignore) {
            // ignore
        }
    }

    /**
     * Holds the bindings that exist only when configure's checks all pass: the four feature
     * modules, the lifecycle and integration components, and the build-scoped providers below.
     */
    static class ServicesModule extends ModuleBase {

        @Override
        protected void configure() {
            install(new CommonModule());
            install(new CachePluginModule());
            install(new BuildScanModule());
            install(new TestDistributionModule());

            // DevelocityLifecycleManager is registered for both the EventSpy and the
            // AbstractMavenLifecycleParticipant roles, so both kinds of Maven callback are wired
            // to that one class.
            bindRole(EventSpy.class, DevelocityLifecycleManager.class);
            bindRole(AbstractMavenLifecycleParticipant.class, DevelocityLifecycleManager.class);
            bindComponent(MavenStateCleaner.class);
            // This is the component that swaps in the cache-aware and tracing plugin managers.
            bindComponent(CachingMojoExecutionLifecycle.class);
            bindComponent(DevelocityMavenAgent.class);
            bindRole(MavenIntegration.class, DefaultMavenIntegration.class);
        }

        @Provides
        @BuildScoped
        public static BuildAgentInfo provideBuildAgentInfo() {
            // Marks the running agent as the Maven extension type.
            return new DefaultBuildAgentInfo(BuildAgentType.MAVEN_EXTENSION);
        }

        @Provides
        @BuildScoped
        public static DevelocityApiFacade provideDevelocityApi(
            DefaultBuildScanApi develocityBuildScanApi,
            DefaultBuildCacheApi develocityBuildCacheApi,
            ExtensionConfiguration configuration
        ) {
            // Combines the build scan API, the build cache API and the extension configuration
            // behind one facade.
            return new DevelocityApiFacade(develocityBuildScanApi, develocityBuildCacheApi, configuration);
        }

        @Provides
        @BuildScoped
        public static List<DevelocityListener> provideDevelocityListeners(PlexusContainer plexusContainer) throws ComponentLookupException {
            // Collects every DevelocityListener component in the container into a read-only list;
            // a lookup failure propagates as ComponentLookupException.
            return Collections.unmodifiableList(plexusContainer.lookupList(DevelocityListener.class));
        }

        @Provides
        @BuildScoped
        public static VersionedModelProcessor provideModelBuilder(BuildAgentToolVersion buildAgentToolVersion, ModelProcessor subject) {
            // Uses the same MODERN_COMPONENTS capability as the plugin managers to choose the
            // wrapper around Maven's injected ModelProcessor.
            return buildAgentToolVersion.supports(ToolCapability.MODERN_COMPONENTS)
                ? new ModernModelProcessor(subject)
                : new LegacyModelProcessor(subject);
        }

    }
}
