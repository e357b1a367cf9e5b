/*
 * Pulls the custom distribution and predictiveSelection elements out of a goal's XML
 * configuration, then turns them into a configuration view with system properties layered on top.
 * removeCustomXml runs first on the raw configuration and returns a stripped copy plus the
 * extracted elements. from() later takes those elements with the execution's session and project,
 * binds them into a PomConfiguration through configureFromPom, feeds that into
 * TestDistributionSettings, and wraps the settings in a proxy that implements this interface.
 * Before binding, each element has its legacy fallback child renamed, and the rename is reported
 * to the deprecation collector.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.common.deprecation.DeprecationType;
import com.torronix.enterprise.java.util.Initializers;
import com.torronix.maven.common.configuration.ConfigurationContext;
import com.torronix.maven.common.configuration.ConfigurationExpressionEvaluator;
import com.torronix.maven.common.configuration.ConfigurationProxyFactory;
import com.torronix.maven.common.configuration.ExtensionComponentConfigurator;
import com.torronix.maven.common.configuration.ProjectSystemPropertyEvaluator;
import com.torronix.maven.common.configuration.XmlChild;
import com.torronix.maven.common.execution.ExecutionContext;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.ArrayUtils;
import com.torronix.nullability.Nullable;
import com.torronix.obfuscation.KeepMethodNames;

import java.util.Optional;

import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Test distribution and predictive test selection configuration of a goal execution.
 */
@KeepMethodNames
public interface TestDistributionConfiguration {

    /**
     * Legacy element name; migrateOldFallbackToRegularExecutionProperty rewrites it to the name on
     * the next line.
     */
    static final String FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_JUNIT_PLATFORM = "fallbackToRegularExecutionOnMissingJUnitPlatform";
    static final String FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_PREREQUISITES = "fallbackToRegularExecutionOnMissingPrerequisites";

    /**
     * True when either feature is on; for example, distribution off and selection on still gives
     * true.
     */
    default boolean isEnabled() {
        return isTestDistributionEnabled() || isTestSelectionEnabled();
    }

    default boolean isTestDistributionEnabled() {
        return getTestDistribution().isEnabled();
    }

    default boolean isTestSelectionEnabled() {
        return getTestSelection().isEnabled();
    }

    /**
     * For instances returned by from(), this is answered by the proxy that
     * ConfigurationProxyFactory builds over TestDistributionSettings.
     */
    TestDistributionGoalConfiguration getTestDistribution();

    PredictiveTestSelectionGoalConfiguration getTestSelection();

    // Strips the custom distribution and predictiveSelection elements from a copy of the mojo configuration
    static Optional<RemovedCustomXml> removeCustomXml(Xpp3Dom originalConfiguration) {
        // Only children of properties are inspected; elements with these names anywhere else stay
        // in the configuration.
        Xpp3Dom properties = originalConfiguration.getChild("properties");
        if (properties != null) {
            Xpp3Dom distribution = properties.getChild("distribution");
            Xpp3Dom predictiveSelection = properties.getChild("predictiveSelection");
            // With neither element present, the result is empty and the caller keeps the original
            // DOM unchanged.
            if (distribution != null || predictiveSelection != null) {
                // Removal happens on a copy, so the nodes held in distribution and
                // predictiveSelection stay the original, intact elements that are handed on in
                // XmlElements.
                Xpp3Dom configuration = new Xpp3Dom(originalConfiguration);
                Xpp3Dom propertiesElement = configuration.getChild("properties");
                if (distribution != null) {
                    // getChild returns the first child with the name, so only that one occurrence
                    // is removed; its position is found by searching the copy's child array.
                    propertiesElement.removeChild(ArrayUtils.indexOf(propertiesElement.getChildren(), propertiesElement.getChild("distribution")));
                }
                if (predictiveSelection != null) {
                    propertiesElement.removeChild(ArrayUtils.indexOf(propertiesElement.getChildren(), propertiesElement.getChild("predictiveSelection")));
                }
                // Pairs the stripped copy, which is what the mojo sees, with the removed
                // originals, which are used only by from().
                return Optional.of(new RemovedCustomXml(configuration, new XmlElements(distribution, predictiveSelection)));
            }
        }
        return Optional.empty();
    }

    /**
     * xmlElements is null when transform stored nothing for the execution, and configureFromPom
     * then yields an empty PomConfiguration.
     */
    static TestDistributionConfiguration from(ExecutionContext execution, @Nullable XmlElements xmlElements, DeprecationCollector deprecationCollector) {
        final ConfigurationContext pluginConfiguration = ConfigurationContext.of(execution.getSession(), execution.getProject());
        final ConfigurationExpressionEvaluator expressionEvaluator = ConfigurationExpressionEvaluator.of(pluginConfiguration);
        ExtensionComponentConfigurator configurator = ExtensionComponentConfigurator.create();
        ProjectSystemPropertyEvaluator systemPropertyEvaluator = new ProjectSystemPropertyEvaluator(
            configurator.getConverterLookup(),
            expressionEvaluator,
            pluginConfiguration,
            deprecationCollector
        );
        // XML is bound eagerly here; settings.configure applies these values first and system
        // properties afterwards.
        PomConfiguration xmlConfiguration = configureFromPom(xmlElements, configurator, expressionEvaluator, deprecationCollector);
        TestDistributionSettings settings = new TestDistributionSettings(execution.getProject());
        settings.configure(() -> xmlConfiguration, systemPropertyEvaluator);
        return ConfigurationProxyFactory.create(TestDistributionConfiguration.class, settings);
    }

    /**
     * Each non-null element is bound into its own sub-object, so a pom with only
     * predictiveSelection leaves distribution at its field defaults.
     */
    static PomConfiguration configureFromPom(@Nullable XmlElements xmlElements, ExtensionComponentConfigurator configurator, ExpressionEvaluator expressionEvaluator, DeprecationCollector deprecationCollector) {
        PomConfiguration configuration = new PomConfiguration();
        if (xmlElements != null) {
            configureFromPom(xmlElements.distribution, configurator, configuration.distribution, expressionEvaluator, deprecationCollector);
            configureFromPom(xmlElements.predictiveSelection, configurator, configuration.predictiveSelection, expressionEvaluator, deprecationCollector);
        }
        return configuration;
    }

    /**
     * A null element is skipped. Otherwise it is migrated, wrapped as plexus configuration and
     * injected into the fields of the configuration object, with expressions resolved through the
     * evaluator.
     */
    static void configureFromPom(@Nullable Xpp3Dom xmlElement, ExtensionComponentConfigurator configurator, Object configuration, ExpressionEvaluator expressionEvaluator, DeprecationCollector deprecationCollector) {
        Optional.ofNullable(xmlElement)
            .map(dom -> migrateOldFallbackToRegularExecutionProperty(dom, deprecationCollector))
            .map(XmlPlexusConfiguration::new)
            .ifPresent(xmlConfiguration -> {
                try {
                    configurator.configureComponent(configuration, xmlConfiguration, expressionEvaluator, null);
                } catch (ComponentConfigurationException e) {
                    // The message names the failing element, for example distribution, so the user
                    // can find the bad value in the pom.
                    throw new RuntimeException("Could not evaluate Develocity configuration for '" + xmlElement.getName() + "'", e);
                }
            });
    }

    /**
     * Mutates the given node in place and returns it so it can sit in the Optional chain. For
     * example, <fallbackToRegularExecutionOnMissingJUnitPlatform>true</…> is removed and
     * <fallbackToRegularExecutionOnMissingPrerequisites>true</…> is appended as the last child.
     */
    static Xpp3Dom migrateOldFallbackToRegularExecutionProperty(Xpp3Dom distributionOrSelectionNode, DeprecationCollector deprecationCollector) {
        XmlChild.find(FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_JUNIT_PLATFORM, distributionOrSelectionNode)
            .ifPresent(legacyProperty -> {
                distributionOrSelectionNode.removeChild(legacyProperty.index);
                distributionOrSelectionNode.addChild(Initializers.with(new Xpp3Dom(FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_PREREQUISITES), node -> {
                    node.setValue(legacyProperty.element.getValue());
                }));
                deprecationCollector.reportReplacement(
                    DeprecationType.XML_ELEMENT,
                    FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_JUNIT_PLATFORM,
                    FALLBACK_TO_REGULAR_EXECUTION_ON_MISSING_PREREQUISITES
                );
            });
        return distributionOrSelectionNode;
    }

    /**
     * Result of removeCustomXml: the configuration to give the mojo and the elements taken from
     * it.
     */
    static final class RemovedCustomXml {
        final Xpp3Dom configuration;
        final XmlElements xmlElements;

        private RemovedCustomXml(Xpp3Dom configuration, XmlElements xmlElements) {
            this.configuration = configuration;
            this.xmlElements = xmlElements;
        }
    }

    /**
     * When built by removeCustomXml, at least one of the two elements is non-null; the other may
     * be null.
     */
    static final class XmlElements {
        @Nullable private final Xpp3Dom distribution;
        @Nullable private final Xpp3Dom predictiveSelection;

        private XmlElements(@Nullable Xpp3Dom distribution, @Nullable Xpp3Dom predictiveSelection) {
            this.distribution = distribution;
            this.predictiveSelection = predictiveSelection;
        }
    }

}
