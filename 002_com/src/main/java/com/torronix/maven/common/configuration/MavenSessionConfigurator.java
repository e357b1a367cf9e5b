/*
 * Initializes the shared configuration when a Maven session starts, giving it the session's XML
 * settings and an evaluator built for that session.
 */
package com.torronix.maven.common.configuration;

import com.torronix.maven.common.lifecycle.MavenLifecycleListener;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;
import org.codehaus.plexus.component.configurator.expression.ExpressionEvaluator;

@Singleton
class MavenSessionConfigurator implements MavenLifecycleListener {
    private final BuildScanConfiguration2 backing;

    @Inject
    MavenSessionConfigurator(BuildScanConfiguration2 backing) {
        this.backing = backing;
    }

    @Override
    public void sessionStarted(MavenSession session) {
        // The XML settings are read lazily inside initialize, so a failure there still lets every
        // property be resolved through the evaluator.
        backing.initialize(
            () -> SessionSettingsProvider.create(session),
            createEvaluator(session)
        );
    }

    /**
     * Combines the shared converter lookup with an expression evaluator built over a
     * session-specific evaluation context; that same context is also passed to the property
     * evaluator.
     */
    private static SystemPropertyEvaluator createEvaluator(MavenSession session) {
        ConverterLookup converterLookup = ConverterLookupProvider.instance().getConverterLookup();
        SpringTemplateEvaluationContext evaluationContext = SpringEvaluationContext.create(session);
        ExpressionEvaluator expressionEvaluator = ExpressionEvaluatorFactory.create(evaluationContext);
        return new ExpressionPropertyEvaluator(converterLookup, expressionEvaluator, evaluationContext);
    }
}
