/*
 * Builds the typed XML configuration model for a Maven session. loadConfiguration first creates
 * the template evaluation context, whose properties decide where the files are looked up. It then
 * merges the bundled default XML with global, classpath, project and user sources, the later
 * sources overriding the earlier ones. Finally the Plexus component configurator fills a
 * GradleEnterpriseXmlConfiguration from the merged tree, resolving each value through the template
 * expression evaluator. A missing source becomes an empty element that adds nothing to the merge;
 * a source that exists but cannot be read or parsed raises a RuntimeException.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotations.Nullable;
import com.torronix.maven.common.configuration.model.GradleEnterpriseXmlConfiguration;
import com.torronix.maven.common.logging.Logger;
import com.torronix.maven.common.logging.Loggers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.ComponentConfigurator;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.configuration.PlexusConfiguration;
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;

public class GradleEnterpriseConfigReader {

  private static final Logger log = Loggers
      .getLogger(GradleEnterpriseConfigReader.class);

  static GradleEnterpriseXmlConfiguration loadConfiguration(MavenSession session) {
    // The context must come first: its properties supply the override keys, maven.conf, maven.home
    // and user.home used to locate the files.
    SpringTemplateEvaluationContext evaluationContext = TemplateEvaluationContextFactory.create(session);
    XmlPlexusConfiguration configuration = mergeConfigurations(session, evaluationContext.getProperties());
    return configureModel(configuration, evaluationContext);
  }

  private static XmlPlexusConfiguration mergeConfigurations(MavenSession session, Properties properties) {
    Xpp3Dom defaultConfig = defaultConfig();
    // Java evaluates all four arguments before the stream exists, so every source is located and
    // read (or skipped) eagerly, before the reduce starts.
    Stream<Xpp3Dom> configurations = Stream.of(
        //-- Gradle Enterprise default config: gradle-enterprise-default.xml
        // this will not go in the chain.  Instead it'll be the reduce argument
        // global
        readConfigFile("global", globalConfigFile(properties)),
        // classpath
        readClasspathConfig(findClasspathConfig()),
        // project config file
        readConfigFile("project", projectConfigFile(session)),
        // user config file
        readConfigFile("user", userConfigFile(properties))
    );
    // Each step passes the accumulated tree as recessive and the next source as dominant. With the
    // order global, classpath, project, user, a server URL set to A in the global file and B in
    // the user file ends up as B; anything no source sets keeps its default value.
    Xpp3Dom mergedConfig = configurations.reduce(defaultConfig,
        (recessive, dominant) -> Xpp3Dom.mergeXpp3Dom(dominant, recessive));
    return new XmlPlexusConfiguration(mergedConfig);
  }

  /**
   * Lookup order: the gradle.global.config property replaces the whole path; otherwise the file is
   * taken from the maven.conf directory; otherwise from maven.home plus /conf.
   */
  private static File globalConfigFile(Properties properties) {
    // allow for a full override of the name/location of the global configuration xml file
    String customConfig = properties.getProperty("gradle.global.config");
    if (customConfig != null) {
      return new File(customConfig);
    }

    String mavenConf = properties.getProperty("maven.conf");
    if (mavenConf == null) {
      mavenConf = properties.getProperty("maven.home")
          + "/conf";
    }

    return new File(mavenConf, "gradle-enterprise.xml");
  }

  @Nullable
  private static URL findClasspathConfig() {
    // The context class loader is asked first. The search over every realm runs only when that
    // finds nothing and this class was itself loaded by a ClassRealm.
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    URL resource = null;
    if (contextClassLoader != null) {
      resource = contextClassLoader.getResource("gradle-enterprise.xml");
    }

    ClassLoader classLoader = GradleEnterpriseConfigReader.class.getClassLoader();
    if (resource == null && classLoader instanceof ClassRealm) {
      // otherwise look through every realm of the class world
      resource = ((ClassRealm) classLoader)
          .getWorld()
          .getRealms()
          .stream()
          .map(realm -> realm.findResource("gradle-enterprise.xml"))
          .filter(Objects::nonNull)
          .findFirst()
          .orElse(null);
    }
    return resource;
  }

  private static File projectConfigFile(MavenSession session) {
    return new File(projectRootDirectory(session), ".mvn/gradle-enterprise.xml");
  }

  private static File projectRootDirectory(MavenSession session) {
    MavenExecutionRequest request = session.getRequest();
    try {
      // NoSuchMethodError is a linkage error raised at call time, so the catch below works even
      // though the method compiles against the API used here.
      return request.getMultiModuleProjectDirectory();
    } catch (NoSuchMethodError ignored) {
      // Maven versions without getMultiModuleProjectDirectory fall back to the execution root
      return new File(session.getExecutionRootDirectory());
    }
  }

  private static File userConfigFile(Properties properties) {
    // allow for a full override of the name/location of the user configuration xml file
    String customConfig = properties.getProperty("gradle.user.config");
    if (customConfig != null) {
      return new File(customConfig);
    }
    // Without an override, the file is .m2/gradle-enterprise.xml under user.home.
    String userHome = properties.getProperty("user.home");
    return new File(userHome, ".m2/gradle-enterprise.xml");
  }

  private static GradleEnterpriseXmlConfiguration configureModel(PlexusConfiguration plexusConfiguration,
      SpringTemplateEvaluationContext evaluationContext) {
    GradleEnterpriseXmlConfiguration result = new GradleEnterpriseXmlConfiguration();

    // The configurator writes the merged XML elements into the matching fields of result, passing
    // every value through the evaluator so that placeholders and templates are resolved during
    // binding. Any binding failure becomes an unchecked exception.
    ComponentConfigurator configurator = PlexusContainerAccess.componentConfigurator();
    ExpressionEvaluator expressionEvaluator = TemplateExpressionEvaluator.create(evaluationContext);
    try {
      configurator.configureComponent(result, plexusConfiguration, expressionEvaluator, null);
    } catch (ComponentConfigurationException e) {
      throw new RuntimeException("Could not evaluate Gradle Enterprise configuration", e);
    }
    return result;
  }

  private static Xpp3Dom readConfigFile(String type, File configFile) {
    // The path is made absolute so the existence check, the read and the debug message all refer
    // to the same location, relative paths being resolved against the working directory.
    File absoluteFile = configFile.getAbsoluteFile();
    if (!absoluteFile.exists()) {
      log.debug("Skipping Gradle Enterprise {} configuration file '{}' because it does not exist", type,
          absoluteFile);
      // Returning an empty element instead of null lets the reduce merge every source the same
      // way.
      return emptyConfig();
    }
    return readConfig(type, configFile,
        charset -> Files.newBufferedReader(absoluteFile.toPath(), charset));
  }

  private static Xpp3Dom readClasspathConfig(@Nullable URL configFile) {
    if (configFile == null) {
      log.debug("Skipping Gradle Enterprise classpath configuration file because it does not exist");
      return emptyConfig();
    }
    return readUrlConfig("classpath", configFile);
  }

  /**
   * Uses the same root element name as the configuration files, with no children or attributes, so
   * merging it changes nothing.
   */
  private static Xpp3Dom emptyConfig() {
    return new Xpp3Dom("gradleEnterprise");
  }

  private static Xpp3Dom defaultConfig() {
    // The default resource is looked up next to the model class. If it is absent, requireNonNull
    // fails at once instead of the merge silently running without defaults.
    return readUrlConfig("default",
        Objects.requireNonNull(
            GradleEnterpriseXmlConfiguration.class.getResource("gradle-enterprise-default.xml"))
    );
  }

  private static Xpp3Dom readUrlConfig(String type, URL configFile) {
    return readConfig(type, configFile,
        charset -> new BufferedReader(new InputStreamReader(openUrlStream(configFile), charset)));
  }

  @SuppressFBWarnings(value = "SECSSSRFUC", justification = "The URL is always pointing to a resource on the classpath")
  private static InputStream openUrlStream(URL configFile) throws IOException {
    return configFile.openStream();
  }

  /**
   * Every source is decoded as UTF-8. Any exception from opening or parsing is wrapped with the
   * source type and location, and try-with-resources closes the reader on both paths.
   */
  private static Xpp3Dom readConfig(String type, Object configFile, ReaderOpener opener) {
    log.debug("Reading Gradle Enterprise {} configuration file '{}'", type, configFile);

    try (Reader reader = opener.open(StandardCharsets.UTF_8)) {
      return Xpp3DomBuilder.build(reader);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read Gradle Enterprise " + type + " configuration from " + configFile, e);
    }
  }

  private GradleEnterpriseConfigReader() {
  }

  /**
   * Lets file and URL sources share readConfig while throwing IOException, which
   * java.util.function.Function cannot declare.
   */
  private interface ReaderOpener {

    Reader open(Charset charset) throws IOException;
  }
}
