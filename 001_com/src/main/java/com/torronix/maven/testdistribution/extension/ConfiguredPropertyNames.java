/*
 * Decides which names from a fixed list of test goal parameters a goal execution sets in a
 * meaningful way, and returns them in sorted order. It reads the execution's XML configuration and
 * builds the default configuration from the goal's descriptor. It also creates one expression
 * evaluator for the session and project, and checks each listed name against all three. A name
 * counts when its element is present and either differs from the default element or holds an
 * expression that evaluates to a non-null value.
 */
package com.torronix.maven.testdistribution.extension;

import com.torronix.maven.common.configuration.EvaluationContexts;
import com.torronix.maven.common.configuration.ExpressionEvaluators;
import com.torronix.maven.common.configuration.MavenTemplateEvaluationContext;
import com.torronix.maven.common.mojo.MojoContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSet;
import com.torronix.nullability.Nullable;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.maven.lifecycle.internal.MojoDescriptorCreator;
import org.apache.maven.plugin.MojoExecution;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluationException;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Returns which of a fixed set of goal configuration properties are configured for a goal execution.
 */
class ConfiguredPropertyNames {

    /**
     * Only these names are ever checked; a parameter outside this list is never reported, however
     * it is configured.
     */
    private static final Set<String> propertyNames = ImmutableSet.of(
        "forkNode",
        "useSystemClassLoader",
        "enableProcessChecker",
        "forkedProcessExitTimeoutInSeconds",
        "junitArtifactName",
        "objectFactory",
        "suiteXmlFiles",
        "testNGArtifactName",
        "runOrder",
        "parallel",
        "parallelOptimized",
        "parallelTestsTimeoutForcedInSeconds",
        "parallelTestsTimeoutInSeconds",
        "perCoreThreadCount",
        "threadCount",
        "threadCountClasses",
        "threadCountMethods",
        "threadCountSuites",
        "useUnlimitedThreads",
        "shutdown",
        "useManifestOnlyJar"
    );

    static SortedSet<String> findConfiguredProperties(MojoContext goalExecution) {
        MojoExecution mojoExecution = goalExecution.getMojoExecution();
        Xpp3Dom actualConfiguration = mojoExecution.getConfiguration();
        Xpp3Dom defaultConfiguration = MojoDescriptorCreator.convert(mojoExecution.getMojoDescriptor());
        ExpressionEvaluator expressionEvaluator = createEvaluator(goalExecution);

        // Collecting into a TreeSet sorts the names alphabetically, so callers get a stable order;
        // if no name qualifies, the result is an empty set.
        return propertyNames.stream()
            .filter(propertyName -> isPropertyConfigured(propertyName, actualConfiguration, defaultConfiguration, expressionEvaluator))
            .collect(Collectors.toCollection(TreeSet::new));
    }

    private static ExpressionEvaluator createEvaluator(MojoContext goalExecution) {
        MavenTemplateEvaluationContext evaluationContext = EvaluationContexts.create(goalExecution.getSession(), goalExecution.getProject());
        return ExpressionEvaluators.create(evaluationContext);
    }

    private static boolean isPropertyConfigured(String propertyName, Xpp3Dom actualConfiguration, Xpp3Dom defaultConfiguration, ExpressionEvaluator expressionEvaluator) {
        Xpp3Dom property = actualConfiguration.getChild(propertyName);
        return property != null && hasMeaningfulValue(property, defaultConfiguration, expressionEvaluator);
    }

    private static boolean hasMeaningfulValue(Xpp3Dom property, Xpp3Dom defaultConfiguration, ExpressionEvaluator expressionEvaluator) {
        // An element equal to its default still counts when its value evaluates to something, for
        // example an expression whose property is set. It is dropped when evaluation yields null
        // or fails.
        return !isDefaultValue(property, defaultConfiguration) || isEvaluable(property.getValue(), expressionEvaluator);
    }

    private static boolean isDefaultValue(Xpp3Dom property, Xpp3Dom defaultConfiguration) {
        // The default element is looked up under the same name; if the descriptor has none,
        // getChild returns null, the comparison is false and the property counts as configured.
        return property.equals(defaultConfiguration.getChild(property.getName()));
    }

    private static boolean isEvaluable(String expression, ExpressionEvaluator evaluator) {
        return evaluateExpression(expression, evaluator) != null;
    }

    @Nullable
    private static Object evaluateExpression(String expression, ExpressionEvaluator evaluator) {
        try {
            return evaluator.evaluate(expression);
        } catch (ExpressionEvaluationException ignore) {
            return null;
        }
    }
}
