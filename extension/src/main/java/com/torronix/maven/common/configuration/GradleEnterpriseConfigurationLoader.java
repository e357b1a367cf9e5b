/*
 * Builds the extension's settings from Maven session data. For the build-wide configuration,
 * loadMergedConfiguration reads a bundled default XML plus optional global, project (.mvn) and
 * user (~/.m2) files and merges them so that user beats project, project beats global and global
 * beats the default. It then binds the result onto a GradleEnterpriseConfiguration through a
 * Plexus configurator with extra converters, and finally lets session properties override selected
 * fields. For a single project, loadProjectConfiguration reads the gradleEnterprise block from
 * this extension's own plugin declaration, binds it onto a GradleEnterpriseProjectConfiguration
 * and checks its plugin and execution entries. Each call builds its own configurator, so the
 * logger is the only state shared between calls.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.configuration.model.Execution;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectConfiguration;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.ComponentConfigurator;
import org.codehaus.plexus.configuration.PlexusConfiguration;
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;

public class GradleEnterpriseConfigurationLoader {

    /**
     * Only debug messages about config files being read or skipped go through this logger.
     */
    private static final ScanLog log = MavenLoggers.getLogger(GradleEnterpriseConfigurationLoader.class);

    public static GradleEnterpriseConfiguration loadMergedConfiguration(MavenSession session) {
        Xpp3Dom defaultConfig = readDefaultConfig();
        Xpp3Dom globalConfig = readConfigFile("global", getGlobalConfigFile(session));
        Xpp3Dom projectConfig = readConfigFile("project", getProjectConfigFile(session));
        Xpp3Dom userConfig = readConfigFile("user", getUserConfigFile(session));

        // mergeXpp3Dom treats its first argument as dominant, so the nesting gives user over
        // project over global over the bundled defaults, and a value set in several files keeps
        // the user file's version.
        Xpp3Dom mergedConfig = Xpp3Dom.mergeXpp3Dom(userConfig, Xpp3Dom.mergeXpp3Dom(projectConfig, Xpp3Dom.mergeXpp3Dom(globalConfig, defaultConfig)));
        return configureEnterpriseConfiguration(new XmlPlexusConfiguration(mergedConfig), session);
    }

    /**
     * An explicit gradle.global.config path wins; otherwise the file lives in maven.conf, or in
     * maven.home/conf when maven.conf is unset.
     */
    private static File getGlobalConfigFile(MavenSession session) {
        Properties properties = MavenExpressionEvaluator.getProperties(session, null);

        String customConfig = properties.getProperty("gradle.global.config");
        if (customConfig != null) {
            return new File(customConfig);
        }

        String mavenConf = properties.getProperty("maven.conf");
        if (mavenConf == null) {
            mavenConf = properties.getProperty("maven.home") + "/conf";
        }

        return new File(mavenConf, "gradle-enterprise.xml");
    }

    /**
     * Resolved against the multi-module root so every module of one build reads the same .mvn
     * file.
     */
    private static File getProjectConfigFile(MavenSession session) {
        return new File(getRootDirectory(session), ".mvn/gradle-enterprise.xml");
    }

    private static File getRootDirectory(MavenSession session) {
        MavenExecutionRequest request = session.getRequest();

        // older Maven versions lack getMultiModuleProjectDirectory()
        try {
            return request.getMultiModuleProjectDirectory();
        } catch (NoSuchMethodError ignored) {
            // Here the execution root directory serves as the base for the .mvn lookup instead.
            return new File(session.getExecutionRootDirectory());
        }
    }

    /**
     * An explicit gradle.user.config path wins; otherwise the file is .m2/gradle-enterprise.xml
     * under the user.home property.
     */
    private static File getUserConfigFile(MavenSession session) {
        Properties properties = MavenExpressionEvaluator.getProperties(session, null);

        String customConfig = properties.getProperty("gradle.user.config");
        if (customConfig != null) {
            return new File(customConfig);
        }

        String userHome = properties.getProperty("user.home");
        return new File(userHome, ".m2/gradle-enterprise.xml");
    }

    /**
     * Binds XML to fields first and applies properties second, so a property such as
     * gradle.enterprise.url replaces whatever any XML file set; configuration errors become an
     * unchecked RuntimeException.
     */
    private static GradleEnterpriseConfiguration configureEnterpriseConfiguration(PlexusConfiguration plexusConfiguration, MavenSession session) {
        GradleEnterpriseConfiguration gradleEnterpriseConfiguration = new GradleEnterpriseConfiguration();

        ComponentConfigurator configurator = createConfigurator();

        try {
            configurator.configureComponent(gradleEnterpriseConfiguration,
                plexusConfiguration,
                new MavenExpressionEvaluator(session, null),
                null);
        } catch (ComponentConfigurationException e) {
            throw new RuntimeException("Could not evaluate Gradle Enterprise configuration", e);
        }

        applyProperties(gradleEnterpriseConfiguration, MavenExpressionEvaluator.getProperties(session, null));

        return gradleEnterpriseConfiguration;
    }

    /**
     * Each entry maps one property name to one field; for example
     * -Dgradle.cache.local.cleanup.retention=P30D sets the retention to 30 days. Boolean.valueOf
     * yields true only for "true" in any letter case, so "yes" sets false. Exceptions from
     * URI.create or Duration.parse are not caught here and leave this method.
     */
    private static void applyProperties(GradleEnterpriseConfiguration conf, Properties props) {
        applyProperty("gradle.enterprise.url", props, URI::create, uri -> conf.server.url = uri);

        applyProperty("gradle.cache.local.enabled", props, Boolean::valueOf, enabled -> conf.buildCache.local.enabled = enabled);
        applyProperty("gradle.cache.local.directory", props, File::new, directory -> conf.buildCache.local.directory = directory);
        applyProperty("gradle.cache.local.cleanup.enabled", props, Boolean::valueOf, enabled -> conf.buildCache.local.cleanup.enabled = enabled);
        applyProperty("gradle.cache.local.cleanup.interval", props, Duration::parse, interval -> conf.buildCache.local.cleanup.interval = interval);
        applyProperty("gradle.cache.local.cleanup.retention", props, Duration::parse, retention -> conf.buildCache.local.cleanup.retention = retention);

        applyProperty("gradle.cache.remote.serverId", props, Function.identity(), serverId -> conf.buildCache.remote.server.id = serverId);
        applyProperty("gradle.cache.remote.url", props, URI::create, uri -> conf.buildCache.remote.server.url = uri);
        applyProperty("gradle.cache.remote.allowUntrustedServer", props, Boolean::valueOf, allow -> conf.buildCache.remote.server.allowUntrusted = allow);
        applyProperty("gradle.cache.remote.enabled", props, Boolean::valueOf, enabled -> conf.buildCache.remote.enabled = enabled);
        applyProperty("gradle.cache.remote.storeEnabled", props, Boolean::valueOf, enabled -> conf.buildCache.remote.storeEnabled = enabled);

        applyProperty("gradle.scan.captureGoalInputFiles", props, Boolean::valueOf, capture -> conf.buildScan.captureGoalInputFiles = capture);
        applyProperty("gradle.scan.publishIfAuthenticated", props, Boolean::valueOf, publish -> conf.buildScan.publishIfAuthenticated = publish);
    }

    private static <T> void applyProperty(String property, Properties properties, Function<String, T> converter, Consumer<T> consumer) {
        // An absent property gives an empty Optional, so the field keeps its XML or default value;
        // only present properties are converted and assigned.
        Optional.ofNullable(properties.getProperty(property)).map(converter).ifPresent(consumer);
    }

    /**
     * Relative paths are made absolute against the JVM working directory; a missing file yields an
     * empty gradleEnterprise element so the merge still gets an element, while an unreadable or
     * malformed file stops loading with a RuntimeException.
     */
    private static Xpp3Dom readConfigFile(String type, File configFile) {
        File absoluteFile = configFile.getAbsoluteFile();
        if (!absoluteFile.exists()) {
            log.debug("Skipping Gradle Enterprise {} configuration file '{}' because it does not exist", type, absoluteFile);
            return new Xpp3Dom("gradleEnterprise");
        }

        log.debug("Reading Gradle Enterprise {} configuration file '{}'", type, absoluteFile);
        try (Reader reader = Files.newBufferedReader(absoluteFile.toPath(), StandardCharsets.UTF_8)) {
            return Xpp3DomBuilder.build(reader);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read Gradle Enterprise configuration from " + absoluteFile, e);
        }
    }

    private static Xpp3Dom readDefaultConfig() {
        // The resource is looked up in the package of GradleEnterpriseConfiguration; if it is
        // absent, the null URL fails inside the try and is reported through the same
        // RuntimeException as a parse error.
        URL defaultConfig = GradleEnterpriseConfiguration.class.getResource("gradle-enterprise-default.xml");
        try (InputStream in = defaultConfig.openStream()) {
            return Xpp3DomBuilder.build(in, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            throw new RuntimeException("Failed to read default Gradle Enterprise configuration", e);
        }
    }

    /**
     * A new configurator per call, with Duration and ValueConverter registered on top of the
     * standard Plexus converters.
     */
    private static ComponentConfigurator createConfigurator() {
        ConverterRegisteringConfigurator configurator = new ConverterRegisteringConfigurator();
        configurator.addConverter(new DurationConverter());
        configurator.addConverter(new ValueConverter());
        return configurator;
    }

    /**
     * Returns an empty project configuration when this extension is not declared as a plugin or
     * its declaration has no configuration; otherwise only the gradleEnterprise child of that
     * configuration is bound.
     */
    public static GradleEnterpriseProjectConfiguration loadProjectConfiguration(MavenProject project, MavenSession session) {
        Plugin gePlugin = findGradleEnterprisePlugin(project);
        if (gePlugin == null) {
            return new GradleEnterpriseProjectConfiguration();
        }
        Object gePluginConfig = gePlugin.getConfiguration();
        if (gePluginConfig == null) {
            return new GradleEnterpriseProjectConfiguration();
        }
        // Maven keeps plugin configuration as an untyped Object, and this cast assumes it holds an
        // Xpp3Dom.
        return configureProjectConfiguration(new XmlPlexusConfiguration((Xpp3Dom) gePluginConfig).getChild("gradleEnterprise"), project, session);
    }

    /**
     * Plugins declared under build take precedence; pluginManagement is consulted only when no
     * matching build plugin exists.
     */
    private static Plugin findGradleEnterprisePlugin(MavenProject project) {
        Plugin plugin = findPlugin(project.getBuildPlugins());
        if (plugin == null && project.getPluginManagement() != null) {
            plugin = findPlugin(project.getPluginManagement().getPlugins());
        }
        return plugin;
    }

    /**
     * Matches on groupId and artifactId only, ignoring version, and returns the first match in
     * declaration order, or null when none matches.
     */
    private static Plugin findPlugin(Collection<Plugin> plugins) {
        for (Plugin plugin : plugins) {
            if ("gradle-enterprise-maven-extension".equals(plugin.getArtifactId())
                && "com.torronix".equals(plugin.getGroupId())) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Unlike the build-wide configuration, the expression evaluator here receives the project, and
     * the bound result is checked before it is returned.
     */
    private static GradleEnterpriseProjectConfiguration configureProjectConfiguration(PlexusConfiguration plexusConfiguration, MavenProject project, MavenSession session) {
        GradleEnterpriseProjectConfiguration gradleEnterpriseConfiguration = new GradleEnterpriseProjectConfiguration();

        ComponentConfigurator configurator = createConfigurator();

        try {
            configurator.configureComponent(gradleEnterpriseConfiguration,
                plexusConfiguration,
                new MavenExpressionEvaluator(session, project),
                null);
        } catch (ComponentConfigurationException e) {
            throw new RuntimeException("Could not evaluate Gradle Enterprise configuration", e);
        }

        validateProjectConfiguration(gradleEnterpriseConfiguration);

        return gradleEnterpriseConfiguration;
    }

    /**
     * Each plugin entry needs a non-null artifactId and each of its executions a non-null id; the
     * first entry lacking one throws IllegalArgumentException to the caller of
     * loadProjectConfiguration.
     */
    private static void validateProjectConfiguration(GradleEnterpriseProjectConfiguration config) {
        for (com.torronix.maven.common.configuration.model.Plugin plugin : config.plugins) {
            if (plugin.artifactId == null) {
                throw new IllegalArgumentException("Plugin artifactId cannot be empty");
            }
            for (Execution execution : plugin.executions) {
                if (execution.id == null) {
                    throw new IllegalArgumentException("Execution id cannot be empty");
                }
            }
        }
    }

}
