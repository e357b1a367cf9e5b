/*
 * Builds the session-wide Gradle Enterprise configuration and the per-project plugin
 * configuration. For the session, a bundled default XML is overlaid in turn by the global,
 * classpath, project and user XML sources, with each later source winning. The merged tree is
 * bound onto a model object by a Plexus configurator whose evaluator expands expressions, and
 * selected properties are then converted and written over the bound values. For a project, the
 * extension's plugin entry is looked up, its nested gradleEnterprise element is bound, and plugin
 * and execution entries are checked for required identifiers.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.configuration.model.Execution;
import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectConfiguration;
import com.torronix.maven.common.logging.LoggerProvider;
import com.torronix.maven.common.logging.ScanLog;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.configuration.PlexusConfiguration;
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;

public class GradleEnterpriseConfigLoader {

    private static final ScanLog LOGGER = LoggerProvider.getLogger(GradleEnterpriseConfigLoader.class);

    private GradleEnterpriseConfigLoader() {
    }

    /**
     * One context without a project serves both steps: the file merge reads its properties to
     * locate files, and the binding evaluates against it, so both see the same property values.
     */
    public static GradleEnterpriseConfiguration loadConfiguration(MavenSession session) {
        TemplateEvaluationContext evaluationContext = new TemplateEvaluationContext(session, null);
        return applyGradleEnterpriseConfig(mergeConfigurations(session, evaluationContext.getProperties()), evaluationContext);
    }

    private static XmlPlexusConfiguration mergeConfigurations(MavenSession session, Properties properties) {
        Xpp3Dom defaultConfig = defaultConfig();
        // All four sources are read eagerly when the stream is built. A missing file or resource
        // yields an empty root element, which merges without changing anything.
        Stream<Xpp3Dom> configurations = Stream.of(
            readConfigFile("global", globalConfigFile(properties)),
            readClasspathConfig(findClasspathConfigUrl()),
            readConfigFile("project", projectConfigFile(session)),
            readConfigFile("user", userConfigFile(properties))
        );
        // mergeXpp3Dom takes the dominant tree first, so each stream element overrides the result
        // accumulated so far. Priority therefore rises from default to global, classpath, project
        // and then user. For example, a url in the user file replaces one given in the project
        // file.
        Xpp3Dom mergedConfig = configurations.reduce(defaultConfig, (recessive, dominant) -> Xpp3Dom.mergeXpp3Dom(dominant, recessive));
        return new XmlPlexusConfiguration(mergedConfig);
    }

    /**
     * Resolution order is an explicit gradle.global.config path, then maven.conf, then maven.home
     * plus /conf. With maven.home=/opt/maven and no other properties, the file is
     * /opt/maven/conf/gradle-enterprise.xml.
     */
    private static File globalConfigFile(Properties properties) {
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
     * The thread context class loader is asked first. The realm search below runs only when that
     * finds nothing, and returns the first realm, in the world's order, that holds the resource,
     * or null.
     */
    private static URL findClasspathConfigUrl() {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        URL resource = null;
        if (contextClassLoader != null) {
            resource = contextClassLoader.getResource("gradle-enterprise.xml");
        }
        // Fall back to searching every realm of this extension's class world
        ClassLoader classLoader = GradleEnterpriseConfigLoader.class.getClassLoader();
        if (resource == null && classLoader instanceof ClassRealm) {
            resource = ((ClassRealm) classLoader).getWorld().getRealms().stream()
                .map(realm -> realm.findResource("gradle-enterprise.xml"))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        }
        return resource;
    }

    private static File projectConfigFile(MavenSession session) {
        return new File(multiModuleDirectory(session), ".mvn/gradle-enterprise.xml");
    }

    private static File multiModuleDirectory(MavenSession session) {
        MavenExecutionRequest request = session.getRequest();
        try {
            // Catching NoSuchMethodError keeps this working on Maven runtimes whose request type
            // lacks getMultiModuleProjectDirectory; in that case the execution root directory is
            // used instead.
            return request.getMultiModuleProjectDirectory();
        } catch (NoSuchMethodError ignored) {
            return new File(session.getExecutionRootDirectory());
        }
    }

    /**
     * An explicit gradle.user.config path wins; otherwise the file lives under .m2 in the
     * user.home directory.
     */
    private static File userConfigFile(Properties properties) {
        String customConfig = properties.getProperty("gradle.user.config");
        if (customConfig != null) {
            return new File(customConfig);
        }
        String userHome = properties.getProperty("user.home");
        return new File(userHome, ".m2/gradle-enterprise.xml");
    }

    private static GradleEnterpriseConfiguration applyGradleEnterpriseConfig(PlexusConfiguration plexusConfiguration, TemplateEvaluationContext evaluationContext) {
        GradleEnterpriseConfiguration gradleEnterpriseConfiguration = new GradleEnterpriseConfiguration();
        ConverterAwareConfigurator configurator = createConfigurator();
        GradleExpressionEvaluator expressionEvaluator = GradleExpressionEvaluator.create(evaluationContext);
        try {

            // The configurator walks the merged XML and sets matching fields on the model, passing
            // each value through the evaluator first.
            configurator.configureComponent(gradleEnterpriseConfiguration, plexusConfiguration, expressionEvaluator, null);
        } catch (ComponentConfigurationException e) {
            throw new RuntimeException("Could not evaluate Gradle Enterprise configuration", e);
        }
        // Properties are applied after XML binding, so a defined property overrides the XML value.
        // Reusing the configurator's lookup gives property values the same Duration and URI
        // converters that the XML binding uses.
        applyProperties(gradleEnterpriseConfiguration, new ConfigurationPropertyApplier(configurator.getConverterLookup(), expressionEvaluator, evaluationContext));
        return gradleEnterpriseConfiguration;
    }

    /**
     * Each mapping touches its field only when the property is set, so unset properties keep
     * whatever the XML binding produced. For example, gradle.cache.remote.enabled=false turns the
     * remote cache off even if the XML enables it.
     */
    private static void applyProperties(GradleEnterpriseConfiguration conf, ConfigurationPropertyApplier evaluator) {
        evaluator.applyProperty("gradle.enterprise.url", URI.class, uri -> conf.server.url = uri);
        evaluator.applyProperty("gradle.cache.requireClean", Boolean.class, requireClean -> conf.buildCache.requireClean = requireClean);
        evaluator.applyProperty("gradle.cache.local.enabled", Boolean.class, enabled -> conf.buildCache.local.enabled = enabled);
        evaluator.applyProperty("gradle.cache.local.directory", File.class, directory -> conf.buildCache.local.directory = directory);
        evaluator.applyProperty("gradle.cache.local.cleanup.enabled", Boolean.class, enabled -> conf.buildCache.local.cleanup.enabled = enabled);
        evaluator.applyProperty("gradle.cache.local.cleanup.interval", Duration.class, interval -> conf.buildCache.local.cleanup.interval = interval);
        evaluator.applyProperty("gradle.cache.local.cleanup.retention", Duration.class, retention -> conf.buildCache.local.cleanup.retention = retention);
        evaluator.applyProperty("gradle.cache.remote.serverId", String.class, serverId -> conf.buildCache.remote.server.id = serverId);
        evaluator.applyProperty("gradle.cache.remote.url", URI.class, uri -> conf.buildCache.remote.server.url = uri);
        evaluator.applyProperty("gradle.cache.remote.allowUntrustedServer", Boolean.class, allow -> conf.buildCache.remote.server.allowUntrusted = allow);
        evaluator.applyProperty("gradle.cache.remote.username", String.class, username -> conf.buildCache.remote.server.credentials.username = username);
        evaluator.applyProperty("gradle.cache.remote.password", String.class, password -> conf.buildCache.remote.server.credentials.password = password);
        evaluator.applyProperty("gradle.cache.remote.enabled", Boolean.class, enabled -> conf.buildCache.remote.enabled = enabled);
        evaluator.applyProperty("gradle.cache.remote.storeEnabled", Boolean.class, enabled -> conf.buildCache.remote.storeEnabled = enabled);
        evaluator.applyProperty("gradle.scan.uploadInBackground", Boolean.class, backgroundUpload -> conf.buildScan.backgroundBuildScanUpload = backgroundUpload);
        evaluator.applyProperty("gradle.scan.captureGoalInputFiles", Boolean.class, capture -> conf.buildScan.captureGoalInputFiles = capture);
        evaluator.applyProperty("gradle.scan.publishIfAuthenticated", Boolean.class, publish -> conf.buildScan.publishIfAuthenticated = publish);
    }

    /**
     * The existence check uses the absolute path, so relative paths resolve against the process
     * working directory. An absent file is logged at debug level and contributes nothing.
     */
    private static Xpp3Dom readConfigFile(String type, File configFile) {
        File absoluteFile = configFile.getAbsoluteFile();
        if (!absoluteFile.exists()) {
            LOGGER.debug("Skipping Gradle Enterprise {} configuration file '{}' because it does not exist", type, absoluteFile);
            return emptyConfig();
        }
        return readConfigSource(type, configFile, (CharsetReaderOpener) charset -> Files.newBufferedReader(absoluteFile.toPath(), charset));
    }

    /**
     * A null URL means findClasspathConfigUrl located no resource, and it is treated the same as a
     * missing file.
     */
    private static Xpp3Dom readClasspathConfig(URL configFile) {
        if (configFile == null) {
            LOGGER.debug("Skipping Gradle Enterprise classpath configuration file because it does not exist");
            return emptyConfig();
        }
        return readConfigUrl("classpath", configFile);
    }

    private static Xpp3Dom emptyConfig() {
        return new Xpp3Dom("gradleEnterprise");
    }

    /**
     * The resource is looked up relative to the model class's package. It seeds the merge
     * reduction, which makes it the lowest-priority layer.
     */
    private static Xpp3Dom defaultConfig() {
        return readConfigUrl("default", GradleEnterpriseConfiguration.class.getResource("gradle-enterprise-default.xml"));
    }

    private static Xpp3Dom readConfigUrl(String type, URL configFile) {
        // The stream is opened inside the opener, so the try-with-resources in readConfigSource
        // owns and closes the reader.
        return readConfigSource(type, configFile, (CharsetReaderOpener) charset -> new BufferedReader(new InputStreamReader(openConfigStream(configFile), charset)));
    }

    @SuppressFBWarnings(value = "SECSSSRFUC", justification = "The URL is always pointing to a resource on the classpath")
    private static InputStream openConfigStream(URL configFile) throws IOException {
        return configFile.openStream();
    }

    /**
     * Input is always decoded as UTF-8. Any failure, whether I/O or XML parsing, is rethrown
     * unchecked with the source type and location, so a malformed file aborts loading rather than
     * being skipped.
     */
    private static Xpp3Dom readConfigSource(String type, Object configFile, CharsetReaderOpener opener) {
        LOGGER.debug("Reading Gradle Enterprise {} configuration file '{}'", type, configFile);
        try {
            try (Reader reader = opener.open(StandardCharsets.UTF_8)) {
                return Xpp3DomBuilder.build(reader);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to read Gradle Enterprise " + type + " configuration from " + configFile, e);
        }
    }

    /**
     * Each call builds a fresh configurator with Duration and URI converters registered, so the
     * session and project paths never share a converter lookup.
     */
    private static ConverterAwareConfigurator createConfigurator() {
        ConverterAwareConfigurator configurator = new ConverterAwareConfigurator();
        configurator.registerConverter(new DurationConverter());
        configurator.registerConverter(new UriConverter());
        return configurator;
    }

    /**
     * Returns an empty project configuration when the extension is not declared, or is declared
     * without configuration. Otherwise the stored configuration is treated as an Xpp3Dom tree, and
     * only its gradleEnterprise child is bound.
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
        return applyProjectConfig(new XmlPlexusConfiguration((Xpp3Dom) gePluginConfig).getChild("gradleEnterprise"), project, session);
    }

    /**
     * Declarations in the build plugins take precedence. Plugin management is consulted only when
     * nothing is found there and plugin management exists.
     */
    private static Plugin findGradleEnterprisePlugin(MavenProject project) {
        Plugin plugin = findGradleEnterprisePluginIn(project.getBuildPlugins());
        if (plugin == null && project.getPluginManagement() != null) {
            plugin = findGradleEnterprisePluginIn(project.getPluginManagement().getPlugins());
        }
        return plugin;
    }

    /**
     * Matches com.torronix:gradle-enterprise-maven-extension. The first match wins.
     */
    private static Plugin findGradleEnterprisePluginIn(Collection<Plugin> plugins) {
        for (Plugin plugin : plugins) {
            if ("gradle-enterprise-maven-extension".equals(plugin.getArtifactId())
                && "com.torronix".equals(plugin.getGroupId())) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Unlike the session path, this evaluator comes from createWithoutSpring and its context
     * carries the project. Validation runs only after binding has succeeded.
     */
    private static GradleEnterpriseProjectConfiguration applyProjectConfig(PlexusConfiguration plexusConfiguration, MavenProject project, MavenSession session) {
        GradleEnterpriseProjectConfiguration gradleEnterpriseConfiguration = new GradleEnterpriseProjectConfiguration();
        GradleExpressionEvaluator expressionEvaluator = GradleExpressionEvaluator.createWithoutSpring(new TemplateEvaluationContext(session, project));
        try {
            createConfigurator().configureComponent(gradleEnterpriseConfiguration, plexusConfiguration, expressionEvaluator, null);
        } catch (ComponentConfigurationException e) {
            throw new RuntimeException("Could not evaluate Gradle Enterprise configuration", e);
        }
        validateProjectConfiguration(gradleEnterpriseConfiguration);
        return gradleEnterpriseConfiguration;
    }

    /**
     * Rejects the whole configuration at the first plugin with a null artifactId, or the first
     * execution with a null id, by throwing IllegalArgumentException. No other fields are checked
     * here.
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

    /**
     * Abstracts how a reader is opened for a given charset, so file and URL sources can share
     * readConfigSource. Unlike a standard function, it may throw IOException.
     */
    private interface CharsetReaderOpener {
        Reader open(Charset charset) throws IOException;
    }

}
