package com.torronix.maven.extraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.caching.disabled.CommandLine;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.common.buildcache.spi.CachingDisabledReasonCategory;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.plugin.version.recorder.JvmArgsCollector;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MojoExtractionContextTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class TestMojo extends AbstractMojo {
        private String argLine = "-Xmx1g -Dfoo=bar -XX:HeapDumpPath=/tmp/dump '-Dquoted=a b'";
        private File classesDirectory = new File("target/classes");
        private List<String> excludes = Collections.singletonList("**/Generated*");
        private boolean skip;
        private String undeclared = "x";

        @Override
        public void execute() {
        }
    }

    @Test
    public void declarationsThroughTheContextBuildTheSpecWithNestedNamesQualified() throws Exception {
        MojoExtractionContext ctx = context("argLine", "classesDirectory", "excludes", "skip");

        ctx.inputs().fileSet("classesDirectory").excludesFromProperty("excludes").withNormalizer(NormalizationStrategy.RELATIVE_PATH);
        ctx.addNullProperty("skip");
        ctx.forTypedProperty("argLine", CommandLine.class, argLine -> new JvmArgsCollector().collect(argLine));
        ctx.outputs().clearIfNotSupported();
        new MojoPropertyValidator().validate(ctx);
        MojoExecutionSpec spec = ctx.buildProperties();

        assertTrue(spec.getCacheability().isUnspecified());
        assertFalse(spec.isSkipped());
        Map<String, Object> values = new TreeMap<>();
        spec.getInputProperties().forEach(p -> values.put(p.getName(), p.getValue()));
        // The heap dump path is dropped, -X options stay JVM arguments and -D options become
        // system properties, a quoted one kept whole.
        assertEquals("{argLine.jvmArgs=-Xmx1g, argLine.systemProperties.otherProperties=-Dfoo=bar -Dquoted=a b}", values.toString());
        assertEquals(Arrays.asList("-Dfoo=bar", "-Dquoted=a b"), ((CommandLine) values.get("argLine.systemProperties.otherProperties")).getArguments());
        MojoExecutionSpec.InputFilesProperty classes = spec.getInputFileProperties().first();
        assertEquals("classesDirectory", classes.getName());
        assertEquals(Collections.singletonList(new File(tmp.getRoot(), "target/classes")), classes.getFiles());
        assertEquals(Collections.singletonList("**/Generated*"), classes.getExcludes());
        assertEquals("[argLine, argLine.systemProperties, excludes, skip]", names(spec.getIgnoredProperties()));
    }

    @Test
    public void parametersLeftUndeclaredMakeASupportedGoalNotCacheable() throws Exception {
        MojoExtractionContext ctx = context("skip", "undeclared", "argLine");
        ctx.addNullProperty("skip");
        ctx.outputs().clearIfNotSupported();

        new MojoPropertyValidator().validate(ctx);

        CacheabilityResult cacheability = ctx.buildProperties().getCacheability();
        assertEquals(CachingDisabledReasonCategory.GOAL_EXECUTION_MARKED_NON_CACHEABLE, cacheability.getCategory());
        assertEquals("Build caching was not enabled for this goal execution because the following parameters were not handled: [argLine, undeclared].", cacheability.getReason());
    }

    @Test
    public void theOptionsOfEveryAgentMakeOneInputWithEachValueKeptWhole() throws Exception {
        TestMojo mojo = new TestMojo();
        mojo.argLine = "-javaagent:a.jar=x=1=2,y -javaagent:b.jar=z=3";
        MojoExtractionContext ctx = context(mojo, "argLine");

        ctx.forTypedProperty("argLine", CommandLine.class, argLine -> new JvmArgsCollector().collect(argLine));

        Object agentArgs = ctx.buildProperties().getInputProperties().stream()
            .filter(p -> p.getName().equals("argLine.javaAgentArgs")).findFirst().get().getValue();
        assertEquals(Arrays.asList("x", "1=2", "y", "z", "3"), ((CommandLine) agentArgs).getArguments());
    }

    private MojoExtractionContext context(String... parameters) throws Exception {
        return context(new TestMojo(), parameters);
    }

    private MojoExtractionContext context(TestMojo mojo, String... parameters) throws Exception {
        MojoDescriptor descriptor = new MojoDescriptor();
        descriptor.setGoal("test");
        for (String name : parameters) {
            Parameter parameter = new Parameter();
            parameter.setName(name);
            descriptor.addParameter(parameter);
        }
        MavenProject project = new MavenProject();
        project.setFile(new File(tmp.getRoot(), "pom.xml"));
        return new MojoExtractionContext(mojo, ExecutionContext.create(project, new MojoExecution(descriptor), null));
    }

    private static String names(java.util.Set<? extends MojoExecutionSpec.Property> properties) {
        return properties.stream().map(MojoExecutionSpec.Property::getName).collect(Collectors.toList()).toString();
    }
}
