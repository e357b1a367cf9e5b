/*
 * Describes the test distribution settings of one goal execution as an immutable value, whose
 * implementation and builder are generated as ImmutableTestDistributionGoalConfiguration. Static
 * helpers decide whether an execution is supported: the surefire "test" goal or the failsafe
 * "integration-test" goal, at version 2.22 or later. from builds the value in a fixed order. It
 * starts with enabled false, applies the pom's distribution block, then applies properties, so a
 * setting given by both comes from the property.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.enterprise.version.Version;
import com.torronix.maven.common.configuration.EvaluationContexts;
import com.torronix.maven.common.configuration.ExpressionEvaluators;
import com.torronix.maven.common.configuration.GradleEnterpriseConfigurator;
import com.torronix.maven.common.configuration.MavenTemplateEvaluationContext;
import com.torronix.maven.common.configuration.SystemPropertyEvaluator;
import com.torronix.maven.common.configuration.SystemPropertyEvaluatorImpl;
import com.torronix.maven.common.mojo.MojoContext;

import java.util.Optional;
import java.util.Set;

import org.apache.maven.plugin.MojoExecution;
import org.codehaus.plexus.component.configurator.ComponentConfigurationException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration;
import org.immutables.value.Value;

@Value.Immutable(builder = true)
public interface TestDistributionGoalConfiguration {

    boolean enabled();

    Integer getMaxLocalExecutors();

    Integer getMaxRemoteExecutors();

    Boolean getRemoteExecutionPreferred();

    Long getPreferredMaxDurationInMillis();

    Set<String> getRequirements();

    Integer getWaitTimeoutInSeconds();

    Integer getForkedVMShutdownTimeoutInSeconds();

    /**
     * Parsed once when the interface is initialized and shared by every version check.
     */
    Version MINIMUM_SUREFIRE_VERSION = Version.parse("2.22").normalized();

    static boolean isSupportedGoalAndVersion(MojoExecution execution) {
        return isSupportedGoal(execution) && isSupportedVersion(execution);
    }

    static boolean isSupportedGoal(MojoExecution execution) {
        String artifactId = execution.getArtifactId();
        // Both the artifact id and the goal must match, so maven-surefire-plugin with goal
        // integration-test is rejected.
        return isSurefire(execution, artifactId) || isFailsafe(execution, artifactId);
    }

    static boolean isSupportedVersion(MojoExecution execution) {
        Version version = Version.parse(execution.getVersion());
        return version.isAtLeast(MINIMUM_SUREFIRE_VERSION);
    }

    static boolean isSurefire(MojoExecution execution, String artifactId) {
        return artifactId.equals("maven-surefire-plugin") && execution.getGoal().equals("test");
    }

    static boolean isFailsafe(MojoExecution execution, String artifactId) {
        return artifactId.equals("maven-failsafe-plugin") && execution.getGoal().equals("integration-test");
    }

    static TestDistributionGoalConfiguration from(MojoContext execution) {
        MavenTemplateEvaluationContext evaluationContext = EvaluationContexts.create(execution.getSession(), execution.getProject());
        ExpressionEvaluator expressionEvaluator = ExpressionEvaluators.create(evaluationContext);
        GradleEnterpriseConfigurator configurator = GradleEnterpriseConfigurator.create();
        // The property evaluator shares the configurator's converter lookup and the expression
        // evaluator used for the pom block.
        SystemPropertyEvaluator systemPropertyEvaluator = new SystemPropertyEvaluatorImpl(configurator.getConverterLookup(), expressionEvaluator, evaluationContext);

        // Starting from false means the goal stays disabled unless the pom block or the enabled
        // property sets the flag.
        ImmutableTestDistributionGoalConfiguration.Builder configuration = ImmutableTestDistributionGoalConfiguration.builder().setEnabled(false);
        configureFromPom(configuration, execution, configurator, expressionEvaluator);
        configureFromProperties(configuration, systemPropertyEvaluator);
        return configuration.build();
    }

    static void configureFromPom(ImmutableTestDistributionGoalConfiguration.Builder configuration, MojoContext execution, GradleEnterpriseConfigurator configurator, ExpressionEvaluator expressionEvaluator) {
        // The settings live under configuration, properties, distribution. If the execution, its
        // configuration or either child is missing, the chain stops and the builder is left as it
        // was.
        Optional
            .ofNullable(execution.getMojoExecution())
            .map(MojoExecution::getConfiguration)
            .map(it -> it.getChild("properties"))
            .map(it -> it.getChild("distribution"))
            .map(XmlPlexusConfiguration::new)
            .ifPresent(plexusConfiguration -> {
                try {
                    // The configurator applies the distribution element to the builder; a
                    // configuration error is rethrown unchecked, so it reaches the caller of from
                    // instead of being ignored.
                    configurator.configureComponent(configuration, plexusConfiguration, expressionEvaluator, null);
                } catch (ComponentConfigurationException e) {
                    throw new RuntimeException("Could not evaluate Gradle Enterprise test distribution configuration", e);
                }
            });
    }

    static void configureFromProperties(ImmutableTestDistributionGoalConfiguration.Builder conf, SystemPropertyEvaluator evaluator) {
        // Only these five settings can come from properties. Requirements, the remote execution
        // preference and the forked VM shutdown timeout are set only by the pom block, and the
        // last key here sits under an internal prefix.
        evaluator.evaluate("gradle.testdistribution.enabled", Boolean.class, conf::setEnabled);
        evaluator.evaluate("gradle.testdistribution.maxLocalExecutors", Integer.class, conf::setMaxLocalExecutors);
        evaluator.evaluate("gradle.testdistribution.maxRemoteExecutors", Integer.class, conf::setMaxRemoteExecutors);
        evaluator.evaluate("gradle.testdistribution.waitTimeoutInSeconds", Integer.class, conf::setWaitTimeoutInSeconds);
        evaluator.evaluate("gradle.internal.testdistribution.preferredMaxDurationInMillis", Long.class, conf::setPreferredMaxDurationInMillis);
    }
}
