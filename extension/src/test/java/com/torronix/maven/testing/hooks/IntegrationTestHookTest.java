package com.torronix.maven.testing.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.extraction.ExtractionModule;
import com.torronix.maven.extraction.MojoExtractionService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.failsafe.IntegrationTestMojo;
import org.apache.maven.project.MavenProject;
import org.eclipse.sisu.wire.WireModule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntegrationTestHookTest {
    private static final String TEST_FAILURES = "there were test failures";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MojoExtractionService extraction = Guice.createInjector(new WireModule(new ExtractionModule(), binder -> {
        // Bound here so that Sisu wires the lists they take, as it does in Maven.
        binder.bind(MojoExtractionService.class);
        binder.bind(EventDispatcher.class);
    })).getInstance(MojoExtractionService.class);

    @Test
    public void failsafeIsCacheableUnlessItsSummaryReportsTestFailures() throws Exception {
        File summary = new File(tmp.getRoot(), "failsafe-summary.xml");
        MojoExecutionSpec spec = extraction.extract(new IntegrationTestMojo(summary), execution("3.0.0"));

        assertTrue(spec.getCacheability().getReason(), spec.getCacheability().isUnspecified());
        assertEquals("[summaryFile]", spec.getOutputFileProperties().stream().map(MojoExecutionSpec.Property::getName).collect(Collectors.toList()).toString());
        assertFalse(spec.getDoNotCacheIfConditions().get(TEST_FAILURES).get());
        write(summary, "<failsafe-summary result=\"254\"/>");
        assertFalse(spec.getDoNotCacheIfConditions().get(TEST_FAILURES).get());
        write(summary, "<failsafe-summary result=\"255\"/>");
        assertTrue(spec.getDoNotCacheIfConditions().get(TEST_FAILURES).get());
    }

    private ExecutionContext execution(String pluginVersion) throws Exception {
        PluginDescriptor plugin = new PluginDescriptor();
        plugin.setGroupId("org.apache.maven.plugins");
        plugin.setArtifactId("maven-failsafe-plugin");
        plugin.setVersion(pluginVersion);
        MojoDescriptor descriptor = new MojoDescriptor();
        descriptor.setGoal("integration-test");
        descriptor.setPluginDescriptor(plugin);
        for (String name : new String[]{"summaryFile", "skipITs", "defaultClassesDirectory"}) {
            Parameter parameter = new Parameter();
            parameter.setName(name);
            descriptor.addParameter(parameter);
        }
        MavenProject project = new MavenProject(new Model());
        project.setFile(new File(tmp.newFolder("project"), "pom.xml"));
        DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setMultiModuleProjectDirectory(project.getBasedir());
        return ExecutionContext.create(project, new MojoExecution(descriptor, "default"), new MavenSession(null, null, request, new DefaultMavenExecutionResult()));
    }

    private static void write(File file, String xml) throws IOException {
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
