/*
 * Carries the custom XML from configuration time to the point where an execution asks for its test
 * distribution configuration. transform strips the elements from supported test mojos and records
 * them per MojoExecution. getExtension builds the configuration lazily, once per execution, from
 * the recorded elements. onExecutionCompleted drops both entries. Both maps are concurrent because
 * executions may run in parallel.
 */
package com.torronix.maven.testdistribution.extension;

import com.google.inject.Inject;
import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.maven.cache.extension.lifecycle.ExecutionCompletionContext;
import com.torronix.maven.cache.extension.wiring.MojoConfigurationTransformer;
import com.torronix.maven.common.execution.ExecutionCompletionListener;
import com.torronix.maven.common.execution.ExecutionContext;
import com.torronix.maven.common.scopes.ExtensionComponent;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.maven.plugin.MojoExecution;
import org.codehaus.plexus.util.xml.Xpp3Dom;

@ExtensionComponent
final class TestDistributionMojoListener implements MojoConfigurationTransformer, ExecutionCompletionListener {

    /**
     * Extracted XML, stored only for executions where something was actually removed.
     */
    private final ConcurrentMap<MojoExecution, TestDistributionConfiguration.XmlElements> configurationsByExecution = new ConcurrentHashMap<>();
    /**
     * Cache of built configurations, so settings are evaluated once per execution.
     */
    private final ConcurrentMap<MojoExecution, TestDistributionConfiguration> extensionsByExecution = new ConcurrentHashMap<>();
    private final DeprecationCollector deprecationCollector;

    @Inject
    public TestDistributionMojoListener(DeprecationCollector deprecationCollector) {
        this.deprecationCollector = deprecationCollector;
    }

    @Override
    public Xpp3Dom transform(MojoExecution mojoExecution, Xpp3Dom configuration) {
        // Configurations of unsupported mojos pass through untouched, including any distribution
        // elements they contain.
        if (TestMojos.isSupported(mojoExecution)) {
            Optional<TestDistributionConfiguration.RemovedCustomXml> betterConfiguration = TestDistributionConfiguration.removeCustomXml(configuration);
            // Nothing is stored when no element was found, so createExtension later passes null
            // and gets an XML-free configuration.
            betterConfiguration.ifPresent(removed -> configurationsByExecution.put(mojoExecution, removed.xmlElements));
            return betterConfiguration.map(removed -> removed.configuration).orElse(configuration);
        } else {
            return configuration;
        }
    }

    TestDistributionConfiguration getExtension(ExecutionContext execution) {
        // computeIfAbsent keeps concurrent callers for the same execution from building two
        // configurations.
        return extensionsByExecution.computeIfAbsent(execution.getMojoExecution(), e -> createExtension(execution));
    }

    private TestDistributionConfiguration createExtension(ExecutionContext execution) {
        return TestDistributionConfiguration.from(execution, configurationsByExecution.get(execution.getMojoExecution()), deprecationCollector);
    }

    @Override
    public void onExecutionCompleted(ExecutionCompletionContext context) {
        MojoExecution execution = context.getExecution().getMojoExecution();
        // Clearing both maps means a later getExtension for the same execution would rebuild
        // without its XML, so lookups must happen before completion.
        configurationsByExecution.remove(execution);
        extensionsByExecution.remove(execution);
    }

}
