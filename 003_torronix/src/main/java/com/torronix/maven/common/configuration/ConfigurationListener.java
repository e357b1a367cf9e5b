/*
 * Hands the Maven session to the shared GradleEnterpriseProperties singleton. applySession passes
 * two things: a lazy loader for the XML configuration, and a property evaluator built from the
 * session. The properties object then applies both to every registered setting.
 */
package com.torronix.maven.common.configuration;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.torronix.maven.common.lifecycle.ConfigurationListenerContract;

import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;

@Singleton
class ConfigurationListener implements ConfigurationListenerContract {

    private final GradleEnterpriseProperties backing;

    @Inject
    ConfigurationListener(GradleEnterpriseProperties backing) {
        this.backing = backing;
    }

    @Override
    public void applySession(MavenSession session) {
        // The loader is passed as a supplier, so XML loading runs inside initialize's try block.
        // If loading throws, the evaluator still runs over every property.
        backing.initialize(
                () -> GradleEnterpriseConfigReader.loadConfiguration(session),
                createEvaluator(session)
        );
    }

    private static PropertyEvaluator createEvaluator(MavenSession session) {
        ConverterLookup converterLookup = PlexusContainerAccess.get().converterLookup();
        // One evaluation context feeds both the template expression evaluator and the
        // PropertyInjector, so both resolve against the same session data.
        SpringTemplateEvaluationContext evaluationContext = TemplateEvaluationContextFactory.create(session);
        ExpressionEvaluator expressionEvaluator = TemplateExpressionEvaluator.create(evaluationContext);
        return new PropertyInjector(converterLookup, expressionEvaluator, evaluationContext);
    }

}
