package com.torronix.maven.scan.extension.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.scan.extension.fileref.FileRefRootsReporter;
import com.torronix.maven.scan.extension.internal.capture.identity.ProjectKey;
import com.torronix.maven.scan.extension.internal.lifecycle.PhaserGate;
import com.torronix.maven.scan.extension.internal.listener.execution.MavenEventHandlers;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerSystem;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerSystemFactory;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionEventHandler;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;
import com.torronix.maven.scan.extension.plugins.PluginId;
import com.torronix.maven.scan.extension.projects.ProjectLifecycleRecorder;
import com.torronix.scan.plugin.internal.events.EventRecorder;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.hashing.IdStore;
import com.torronix.scan.plugin.internal.logging.NullLogger;
import com.torronix.scan.plugin.internal.spool.Spooler;
import com.torronix.scan.plugin.internal.timestamp.DefaultTimestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A build's Maven events, through the listeners as the build scan registers them, end up in the spool file as the
 * build's events: build started, the project and its goal.
 */
public class BuildEventsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildProjectAndGoalEventsAreSpooled() throws Exception {
        Worker worker = new Worker();
        DefaultTimestamps timestamps = new DefaultTimestamps();
        Spooler spooler = Spooler.create(tmp.newFolder("scan"), NullLogger::new);
        EventRecorder eventSink = new EventRecorder(spooler);
        IdStore<ProjectKey> projectIds = IdAllocator.withDefaultHasher();
        IdStore<PluginId> pluginIds = IdAllocator.withDefaultHasher();
        EventTimestamp startTimestamp = timestamps.next();
        AttachmentRegistryImpl attachments = new AttachmentRegistryImpl();
        attachments.attach(new BuildStartInfo(startTimestamp));
        EventListenerSystem events = EventListenerSystemFactory.create(worker, timestamps, attachments, registry -> {
            BuildStartRecorder.register(eventSink, startTimestamp, worker, registry);
            FileRefRootsReporter.register(eventSink, registry);
            MavenEventHandlers.registerHandlers(eventSink, registry);
            ProjectLifecycleRecorder.register(eventSink, registry, projectIds, new PhaserGate());
            MojoExecutionEventHandler.registerMojoEvents(eventSink, registry, projectIds, pluginIds, new MojoExecutionIdHolder());
        }, cacheRegistry -> {
        });

        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setBaseDirectory(tmp.getRoot());
        request.setGoals(Collections.singletonList("verify"));
        request.setLocalRepository(new MavenArtifactRepository("local", tmp.newFolder("repo").toURI().toString(),
            new DefaultRepositoryLayout(), new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy()));
        MavenProject project = new MavenProject();
        project.setGroupId("org.example");
        project.setArtifactId("app");
        project.setVersion("1.0");
        MojoExecution compile = mojoExecution();

        events.publish(request);
        events.publish(event(ExecutionEvent.Type.ProjectStarted, project, null));
        events.publish(event(ExecutionEvent.Type.MojoStarted, project, compile));
        events.publish(event(ExecutionEvent.Type.MojoSucceeded, project, compile));
        events.publish(event(ExecutionEvent.Type.ProjectSucceeded, project, null));
        events.publish(new DefaultMavenExecutionResult());

        EventStream stream = worker.run(spooler::close);
        assertEquals(Collections.emptyList(), worker.stop());
        List<String> recorded = categories(stream);
        assertEquals("MvnBuildStarted", recorded.get(0));
        assertTrue(recorded.toString(), recorded.containsAll(Arrays.asList("MvnOs", "MvnJvm", "MvnBuildModes", "MvnBuildRequestedGoals", "MvnFileRefRoots")));
        int projectStarted = recorded.indexOf("MvnProjectStarted");
        int goalStarted = recorded.indexOf("MvnGoalExecutionStarted");
        int goalFinished = recorded.indexOf("MvnGoalExecutionFinished");
        int projectFinished = recorded.indexOf("MvnProjectFinished");
        assertTrue(recorded.toString(), 0 < projectStarted && projectStarted < goalStarted && goalStarted < goalFinished && goalFinished < projectFinished);
        assertEquals("MvnExecutionFinished", recorded.get(recorded.size() - 1));
    }

    private static MojoExecution mojoExecution() {
        Plugin plugin = new Plugin();
        plugin.setGroupId("org.apache.maven.plugins");
        plugin.setArtifactId("maven-compiler-plugin");
        plugin.setVersion("3.11.0");
        PluginDescriptor pluginDescriptor = new PluginDescriptor();
        pluginDescriptor.setGroupId(plugin.getGroupId());
        pluginDescriptor.setArtifactId(plugin.getArtifactId());
        pluginDescriptor.setVersion(plugin.getVersion());
        pluginDescriptor.setGoalPrefix("compiler");
        pluginDescriptor.setPlugin(plugin);
        MojoDescriptor mojoDescriptor = new MojoDescriptor();
        mojoDescriptor.setGoal("compile");
        mojoDescriptor.setImplementation("org.apache.maven.plugin.compiler.CompilerMojo");
        mojoDescriptor.setPluginDescriptor(pluginDescriptor);
        MojoExecution execution = new MojoExecution(mojoDescriptor, "default-compile");
        execution.setLifecyclePhase("compile");
        return execution;
    }

    private static ExecutionEvent event(ExecutionEvent.Type type, MavenProject project, MojoExecution mojoExecution) {
        return (ExecutionEvent) Proxy.newProxyInstance(BuildEventsTest.class.getClassLoader(), new Class<?>[]{ExecutionEvent.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getType":
                    return type;
                case "getProject":
                    return project;
                case "getMojoExecution":
                    return mojoExecution;
                default:
                    return null;
            }
        });
    }

    /**
     * The event categories in the spool file, in order (the layout is BinaryEventWriter's).
     */
    private static List<String> categories(EventStream stream) throws IOException {
        List<String> categories = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(stream.open()))) {
            int length;
            while ((length = in.read()) >= 0) {
                StringBuilder category = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    category.append((char) readVarLong(in));
                }
                categories.add(category.toString());
                in.readShort();
                in.readShort();
                readVarLong(in);
                if (in.readBoolean()) {
                    readVarLong(in);
                }
                readVarLong(in);
                byte[] json = new byte[(int) readVarLong(in)];
                in.readFully(json);
            }
        }
        return categories;
    }

    private static long readVarLong(InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
