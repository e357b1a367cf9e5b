package com.torronix.maven.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.common.configuration.model.GradleEnterpriseConfiguration;
import com.torronix.maven.common.configuration.model.GradleEnterpriseProjectConfiguration;
import com.torronix.maven.common.configuration.model.Inputs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GradleEnterpriseConfigurationLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Properties systemProperties = new Properties();
    private final Properties userProperties = new Properties();

    private MavenSession session(File root) {
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setMultiModuleProjectDirectory(root);
        request.setSystemProperties(systemProperties);
        request.setUserProperties(userProperties);
        return new MavenSession(null, null, request, new DefaultMavenExecutionResult());
    }

    private static File write(File file, String xml) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void userOverProjectOverGlobalOverDefaultsWithPropertiesOverAll() throws Exception {
        File root = tmp.newFolder("root");
        write(new File(root, ".mvn/gradle-enterprise.xml"), "<gradleEnterprise>"
            + "<server><id>project</id><url>https://project.example/</url></server>"
            + "<buildCache><remote><storeEnabled>true</storeEnabled></remote></buildCache></gradleEnterprise>");
        File user = write(tmp.newFile("user.xml"), "<gradleEnterprise>"
            + "<server><url>https://user.example/</url></server>"
            + "<buildCache><local><directory>${cache.root}/user-cache</directory></local></buildCache></gradleEnterprise>");
        File global = write(tmp.newFile("global.xml"), "<gradleEnterprise>"
            + "<server><id>global</id><url>https://global.example/</url><allowUntrusted>true</allowUntrusted></server>"
            + "<buildCache><local><cleanup><retention>P3D</retention></cleanup></local></buildCache></gradleEnterprise>");
        systemProperties.setProperty("gradle.user.config", user.getPath());
        systemProperties.setProperty("gradle.global.config", global.getPath());
        systemProperties.setProperty("gradle.cache.remote.enabled", "false");
        userProperties.setProperty("cache.root", "/caches");

        GradleEnterpriseConfiguration configuration = GradleEnterpriseConfigurationLoader.loadMergedConfiguration(session(root));

        assertEquals(URI.create("https://user.example/"), configuration.server.url);
        assertEquals("project", configuration.server.id);
        assertEquals(Boolean.TRUE, configuration.server.allowUntrusted);
        assertEquals(new File("/caches/user-cache"), configuration.buildCache.local.directory);
        assertTrue(configuration.buildCache.remote.storeEnabled);
        assertEquals(false, configuration.buildCache.remote.enabled);
        assertEquals(Duration.ofDays(3), configuration.buildCache.local.cleanup.retention);
        // from the bundled default
        assertEquals(Duration.ofDays(1), configuration.buildCache.local.cleanup.interval);

        systemProperties.setProperty("gradle.enterprise.url", "https://property.example/");
        assertEquals(URI.create("https://property.example/"), GradleEnterpriseConfigurationLoader.loadMergedConfiguration(session(root)).server.url);
    }

    @Test
    public void projectDeclarationsKeepAnEmptyValueNullAndEvaluateExpressions() throws Exception {
        File root = tmp.newFolder("project");
        Model model = new Model();
        model.setArtifactId("app");
        MavenProject project = new MavenProject(model);
        project.setFile(new File(root, "pom.xml"));
        Plugin plugin = new Plugin();
        plugin.setGroupId("com.torronix");
        plugin.setArtifactId("gradle-enterprise-maven-extension");
        plugin.setConfiguration(Xpp3DomBuilder.build(new java.io.StringReader("<configuration><gradleEnterprise><plugins><plugin>"
            + "<artifactId>maven-compiler-plugin</artifactId><inputs>"
            + "<fileSets><fileSet><name>sources</name><paths><path>${project.artifactId}/src</path></paths><includes><include>**/*.java</include></includes></fileSet></fileSets>"
            + "<properties><property><name>empty</name><value/></property><property><name>id</name><value>${project.artifactId}</value></property></properties>"
            + "</inputs></plugin></plugins></gradleEnterprise></configuration>")));
        project.getBuild().addPlugin(plugin);

        GradleEnterpriseProjectConfiguration configuration = GradleEnterpriseConfigurationLoader.loadProjectConfiguration(project, session(root));

        Inputs inputs = configuration.plugins.get(0).inputs;
        assertEquals(Arrays.asList("app/src"), inputs.fileSets.get(0).paths);
        assertEquals(Arrays.asList("**/*.java"), inputs.fileSets.get(0).includes);
        assertNull(inputs.properties.get(0).value);
        assertEquals("app", inputs.properties.get(1).value);
    }

    @Test(expected = IllegalArgumentException.class)
    public void projectPluginWithoutArtifactIdIsRejected() throws Exception {
        Model model = new Model();
        MavenProject project = new MavenProject(model);
        Plugin plugin = new Plugin();
        plugin.setGroupId("com.torronix");
        plugin.setArtifactId("gradle-enterprise-maven-extension");
        plugin.setConfiguration(Xpp3DomBuilder.build(new java.io.StringReader(
            "<configuration><gradleEnterprise><plugins><plugin><groupId>g</groupId></plugin></plugins></gradleEnterprise></configuration>")));
        project.getBuild().addPlugin(plugin);

        GradleEnterpriseConfigurationLoader.loadProjectConfiguration(project, session(tmp.newFolder("p")));
    }
}
