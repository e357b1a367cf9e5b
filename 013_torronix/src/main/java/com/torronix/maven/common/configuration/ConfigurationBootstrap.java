/*
 * Starts configuration loading once the Maven session begins. The listener hands the shared
 * DevelocityConfigurationBuilder three things: a supplier that reads the XML configuration lazily,
 * an evaluator for system properties built from this session, and the session itself.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Inject;
import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.maven.lifecycle.events.MavenEventListener;
import com.torronix.maven.common.scopes.ExtensionComponent;

import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.component.configurator.converters.lookup.ConverterLookup;

@ExtensionComponent
class ConfigurationBootstrap implements MavenEventListener {

    private final DevelocityConfigurationBuilder backing;
    private final XmlConfigurationReader xmlConfigurationReader;
    private final DeprecationCollector deprecationCollector;

    @Inject
    ConfigurationBootstrap(
            DevelocityConfigurationBuilder backing,
            XmlConfigurationReader xmlConfigurationReader,
            DeprecationCollector deprecationCollector
    ) {
        this.backing = backing;
        this.xmlConfigurationReader = xmlConfigurationReader;
        this.deprecationCollector = deprecationCollector;
    }

    @Override
    public void onSessionStart(MavenSession session) {
        backing.initialize(
                () -> xmlConfigurationReader.read(session),
                createSettingsEvaluator(session),
                session
        );
    }

    /**
     * Builds one evaluation context from the session. That same context object feeds both the
     * template engine and the evaluator, so template expressions and property lookups see the same
     * session data.
     */
    private SystemPropertyEvaluator createSettingsEvaluator(MavenSession session) {
        // Converters come from the shared ConfigurationConverters instance, not from the session,
        // so they are the same for every session.
        ConverterLookup converterLookup = ConfigurationConverters.instance().converterLookup();
        SpringTemplateEvaluationContext context = SessionEvaluationContexts.forSession(session);
        TemplateExpressionEvaluator springTemplateEngine = TemplateExpressionEvaluator.create(context);
        return new DefaultSystemPropertyEvaluator(converterLookup, springTemplateEngine, context, deprecationCollector);
    }

}
