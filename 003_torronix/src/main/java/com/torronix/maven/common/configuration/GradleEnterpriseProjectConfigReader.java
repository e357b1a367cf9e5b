/*
 * Reads the per-project Gradle Enterprise block from the extension's pluginManagement entry and
 * turns it into a GradleEnterpriseProjectXmlConfiguration. readProjectConfig first locates the
 * plugin and takes its configuration DOM. It then hands the gradleEnterprise child to parseConfig.
 * parseConfig fills a fresh configuration object through the Plexus container, using an expression
 * evaluator built for this project, and then validates the result. A project without the plugin,
 * or without a configuration on it, gets a new empty configuration object rather than null.
 */
package com.torronix.maven.common.configuration;

import com.torronix.annotations.Nullable;
import com.torronix.maven.common.configuration.model.Execution;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectXmlConfiguration;

import java.util.Collection;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.configuration.PlexusConfiguration;
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration;
import org.codehaus.plexus.util.xml.Xpp3Dom;

public class GradleEnterpriseProjectConfigReader {

    private static final String GROUP_ID = "com.torronix";
    private static final String ARTIFACT_ID = "gradle-enterprise-maven-extension";

    public static GradleEnterpriseProjectXmlConfiguration readProjectConfig(MavenProject project, MavenSession session) {
        Plugin gePlugin = findGePlugin(project);

        if (gePlugin == null) {
            return new GradleEnterpriseProjectXmlConfiguration();
        }

        Object gePluginConfig = gePlugin.getConfiguration();
        if (gePluginConfig == null) {
            return new GradleEnterpriseProjectXmlConfiguration();
        }

        // The configuration object is cast to Xpp3Dom, so any other runtime type fails here with
        // ClassCastException.
        return parseConfig(new XmlPlexusConfiguration((Xpp3Dom) gePluginConfig).getChild("gradleEnterprise"), project, session);
    }

    @Nullable
    private static Plugin findGePlugin(MavenProject project) {
        // This check runs before pluginManagement is consulted. A declaration in <build><plugins>
        // therefore aborts the read even when pluginManagement also holds one.
        Plugin geBuildPlugin = findPluginIn(project.getBuildPlugins());
        if (geBuildPlugin != null) {
            throw new RuntimeException("Gradle Enterprise project configuration must be located in the <build><pluginManagement> block, but was instead found in the <build><plugins> block of " + project.getArtifactId());
        }

        // With no pluginManagement section the project is treated as unconfigured, and the caller
        // returns an empty configuration.
        if (project.getPluginManagement() == null) {
            return null;
        }

        return findPluginIn(project.getPluginManagement().getPlugins());
    }

    @Nullable
    private static Plugin findPluginIn(Collection<Plugin> plugins) {
        // A match needs both the group id and the artifact id. The first match wins, so a second
        // declaration later in the list is ignored.
        for (Plugin plugin : plugins) {
            if (ARTIFACT_ID.equals(plugin.getArtifactId()) && GROUP_ID.equals(plugin.getGroupId())) {
                return plugin;
            }
        }
        return null;
    }

    private static GradleEnterpriseProjectXmlConfiguration parseConfig(PlexusConfiguration plexusConfiguration, MavenProject project, MavenSession session) {
        GradleEnterpriseProjectXmlConfiguration gradleEnterpriseConfiguration = new GradleEnterpriseProjectXmlConfiguration();
        // The evaluation context is built from both the session and this project, so expressions
        // in the XML are resolved per project rather than per session.
        ExpressionEvaluator expressionEvaluator = TemplateExpressionEvaluator.create(ProjectEvaluationContextFactory.create(session, project));
        try {
            PlexusContainerAccess.get().configureComponent(gradleEnterpriseConfiguration, plexusConfiguration, expressionEvaluator, null);
        } catch (ComponentConfigurationException configException) {
            throw new RuntimeException("Could not evaluate Gradle Enterprise configuration", configException);
        }

        validate(gradleEnterpriseConfiguration);
        return gradleEnterpriseConfiguration;
    }

    /**
     * Fails on the first plugin with a null artifactId, or the first execution with a null id. The
     * whole configuration is rejected and nothing else is checked.
     */
    private static void validate(GradleEnterpriseProjectXmlConfiguration config) {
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
     * Only static methods are used, so the constructor is private and never called.
     */
    private GradleEnterpriseProjectConfigReader() {
    }

}
