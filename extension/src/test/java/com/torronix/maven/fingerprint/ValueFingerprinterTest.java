package com.torronix.maven.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.caching.disabled.CommandLine;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.caching.disabled.NormalizationStrategy;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;

import java.io.File;
import java.util.Comparator;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.project.MavenProject;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValueFingerprinterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void projectPathsInCommandLinesCountOnlyWhenDeclaredAndThenNotByLocation() throws Exception {
        File here = tmp.newFolder("here", "app");
        File there = tmp.newFolder("there", "app");

        Hasher undeclared = hash(here, false);
        Hasher declaredHere = hash(here, true);
        Hasher declaredThere = hash(there, true);

        assertFalse(undeclared.isValid());
        assertEquals("'" + new File(here, "target/agent.jar").getPath() + "' was used as a command line argument, but not declared as an input or output.", undeclared.getInvalidReason());
        assertEquals(declaredHere.hash(), declaredThere.hash());
    }

    private static Hasher hash(File basedir, boolean declareAgent) {
        File agent = new File(basedir, "target/agent.jar");
        ImmutableSortedSet.Builder<MojoExecutionSpec.InputFilesProperty> inputFiles = ImmutableSortedSet.orderedBy(Comparator.comparing(MojoExecutionSpec.Property::getName));
        if (declareAgent) {
            inputFiles.add(new MojoExecutionSpec.InputFilesProperty("agent", ImmutableList.of(agent), ImmutableList.of(), ImmutableList.of(), NormalizationStrategy.NAME_ONLY));
        }
        MojoExecutionSpec spec = new MojoExecutionSpec(execution(basedir), Mojo.class, false,
            ImmutableSortedSet.of(), inputFiles.build(), ImmutableSortedSet.of(), ImmutableSortedSet.of(), ImmutableSortedSet.of(),
            () -> {
            }, CacheabilityResult.getUnspecified(), ImmutableMap.of());
        Hasher hasher = Hashing.newHasher();
        new ValueFingerprinter(spec).fingerprint(CommandLine.fromIterable(ImmutableList.of("-ea", "-javaagent:" + agent.getPath() + "=output=file"))).appendToHasher(hasher);
        return hasher;
    }

    private static ExecutionContext execution(File basedir) {
        Model model = new Model();
        model.setArtifactId("app");
        MavenProject project = new MavenProject(model);
        project.setFile(new File(basedir, "pom.xml"));
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setBaseDirectory(basedir);
        return ExecutionContext.create(project, null, new MavenSession(null, null, request, new DefaultMavenExecutionResult()));
    }
}
