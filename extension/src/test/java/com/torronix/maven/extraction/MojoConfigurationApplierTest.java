package com.torronix.maven.extraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.common.configuration.GradleEnterpriseConfigurationLoader;
import com.torronix.maven.common.mojo.ExecutionContext;

import java.io.File;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MojoConfigurationApplierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class GenerateMojo extends AbstractMojo {
        private String mode = "fast";
        private List<String> excludes = Collections.singletonList("**/*.tmp");
        private File outputDirectory = new File("target/generated");
        private boolean verbose;

        @Override
        public void execute() {
        }
    }

    @Test
    public void pomDeclarationsOfThePluginAndItsExecutionMakeTheGoalCacheable() throws Exception {
        MavenProject project = project("<plugin><groupId>org.example</groupId><artifactId>generator-plugin</artifactId>"
            + "<inputs><fileSets><fileSet><name>templates</name><paths><path>src/templates</path></paths><excludesProperty>excludes</excludesProperty></fileSet></fileSets>"
            + "<properties><property><name>mode</name></property><property><name>flavour</name><value>${project.artifactId}</value></property></properties>"
            + "<ignoredProperties><ignoredProperty>verbose</ignoredProperty></ignoredProperties></inputs>"
            + "<outputs><cacheableBecause>it generates sources from templates</cacheableBecause></outputs>"
            + "<executions><execution><id>other</id><outputs><directories><directory><name>elsewhere</name></directory></directories></outputs></execution>"
            + "<execution><id>generate-sources</id><outputs><directories><directory><name>outputDirectory</name></directory></directories></outputs></execution></executions>"
            + "</plugin>");
        MojoExtractionContext ctx = new MojoExtractionContext(new GenerateMojo(),
            ExecutionContext.create(project, execution("generate-sources", "mode", "excludes", "outputDirectory", "verbose"), session(project)));

        new MojoConfigurationApplier(new GradleEnterpriseConfigurationLoader()).apply(ctx);
        new MojoPropertyValidator().validate(ctx);
        MojoExecutionSpec spec = ctx.buildProperties();

        assertTrue(spec.getCacheability().getReason(), spec.getCacheability().isUnspecified());
        Map<String, Object> values = new TreeMap<>();
        spec.getInputProperties().forEach(p -> values.put(p.getName(), p.getValue()));
        assertEquals("{flavour=app, mode=fast}", values.toString());
        MojoExecutionSpec.InputFilesProperty templates = spec.getInputFileProperties().first();
        assertEquals(Collections.singletonList(new File(project.getBasedir(), "src/templates")), templates.getFiles());
        assertEquals(Collections.singletonList("**/*.tmp"), templates.getExcludes());
        assertEquals("[outputDirectory]", spec.getOutputFileProperties().stream().map(MojoExecutionSpec.Property::getName).collect(Collectors.toList()).toString());
        assertEquals(new File(project.getBasedir(), "target/generated"), spec.getOutputFileProperties().first().getFile());
        assertEquals("[excludes, verbose]", spec.getIgnoredProperties().stream().map(MojoExecutionSpec.Property::getName).collect(Collectors.toList()).toString());
    }

    private MavenProject project(String pluginDeclaration) throws Exception {
        Model model = new Model();
        model.setArtifactId("app");
        MavenProject project = new MavenProject(model);
        project.setFile(new File(tmp.newFolder("app"), "pom.xml"));
        Plugin plugin = new Plugin();
        plugin.setGroupId("com.torronix");
        plugin.setArtifactId("gradle-enterprise-maven-extension");
        plugin.setConfiguration(Xpp3DomBuilder.build(new StringReader(
            "<configuration><gradleEnterprise><plugins>" + pluginDeclaration + "</plugins></gradleEnterprise></configuration>")));
        project.getBuild().addPlugin(plugin);
        return project;
    }

    private static MojoExecution execution(String executionId, String... parameters) throws Exception {
        PluginDescriptor pluginDescriptor = new PluginDescriptor();
        pluginDescriptor.setGroupId("org.example");
        pluginDescriptor.setArtifactId("generator-plugin");
        MojoDescriptor descriptor = new MojoDescriptor();
        descriptor.setGoal("generate");
        descriptor.setPluginDescriptor(pluginDescriptor);
        for (String name : parameters) {
            Parameter parameter = new Parameter();
            parameter.setName(name);
            descriptor.addParameter(parameter);
        }
        return new MojoExecution(descriptor, executionId);
    }

    private static MavenSession session(MavenProject project) {
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setMultiModuleProjectDirectory(project.getBasedir());
        return new MavenSession(null, null, request, new DefaultMavenExecutionResult());
    }
}
