package com.torronix.maven.scan.extension.buildcache.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.common.buildcache.spi.CacheType;
import com.torronix.maven.common.buildcache.spi.ExecutionDetails;
import com.torronix.maven.common.buildcache.spi.ExecutionOperation;
import com.torronix.maven.common.buildcache.spi.ExecutionOutcome;
import com.torronix.maven.common.buildcache.spi.LoadOperation;
import com.torronix.maven.common.buildcache.spi.LoadResult;
import com.torronix.maven.common.buildcache.spi.OperationRequest;
import com.torronix.maven.common.buildcache.spi.OperationResult;
import com.torronix.maven.common.buildcache.spi.StoreOperation;
import com.torronix.maven.common.buildcache.spi.StoreResult;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.scan.extension.build.BuildStartInfo;
import com.torronix.maven.scan.extension.fileref.FileRefRootsReporter;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerSystem;
import com.torronix.maven.scan.extension.internal.listener.system.EventListenerSystemFactory;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionEventHandler;
import com.torronix.maven.scan.extension.mojoexecution.MojoExecutionIdHolder;
import com.torronix.scan.eventmodel.EventData;
import com.torronix.scan.eventmodel.MvnBuildCacheLocalLoadFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheLocalLoadStarted_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheUnpackFinished_1_0;
import com.torronix.scan.eventmodel.MvnBuildCacheUnpackStarted_1_0;
import com.torronix.scan.eventmodel.MvnGoalExecutionFinished_1_1;
import com.torronix.scan.eventmodel.MvnGoalExecutionStarted_1_0;
import com.torronix.scan.eventmodel.goal.MvnGoalExecutionOutcome_1;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.hashing.IdAllocator;
import com.torronix.scan.plugin.internal.timestamp.DefaultTimestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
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
 * The goal pipeline's operation requests and results for a goal restored from the local cache, through the listener
 * system as the build scan wires it, become the goal's events: its load and unpack operations and a FROM_CACHE outcome.
 */
public class CacheEventRegistrarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<EventData> recorded = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void goalRestoredFromTheLocalCacheIsReportedWithItsLoadAndUnpack() throws Exception {
        Worker worker = new Worker();
        DefaultTimestamps timestamps = new DefaultTimestamps();
        AttachmentRegistryImpl attachments = new AttachmentRegistryImpl();
        attachments.attach(new BuildStartInfo(timestamps.next()));
        EventSink sink = new EventSink() {
            @Override
            public void record(EventTimestamp timestamp, EventData eventData) {
                recorded.add(eventData);
            }

            @Override
            public void recordNullable(EventTimestamp timestamp, EventData eventData) {
                recorded.add(eventData);
            }
        };
        MojoExecutionIdHolder mojoExecutionIds = new MojoExecutionIdHolder();
        EventListenerSystem events = EventListenerSystemFactory.create(worker, timestamps, attachments, registry -> {
            FileRefRootsReporter.register(sink, registry);
            MojoExecutionEventHandler.registerMojoEvents(sink, registry, IdAllocator.withDefaultHasher(), IdAllocator.withDefaultHasher(), mojoExecutionIds);
        }, cacheRegistry -> CacheEventRegistrar.register(sink, cacheRegistry, mojoExecutionIds));

        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setBaseDirectory(tmp.getRoot());
        request.setLocalRepository(new MavenArtifactRepository("local", tmp.newFolder("repo").toURI().toString(),
            new DefaultRepositoryLayout(), new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy()));
        MavenProject project = new MavenProject();
        project.setGroupId("org.example");
        project.setArtifactId("app");
        project.setVersion("1.0");
        MojoExecution compile = mojoExecution();
        ExecutionContext goal = ExecutionContext.create(project, compile, null);
        byte[] cacheKey = {1, 2, 3};
        ExecutionOperation execution = new ExecutionOperation(goal);
        LoadOperation load = new LoadOperation(CacheType.LOCAL, goal, cacheKey);
        StoreOperation unpack = new StoreOperation(goal, cacheKey, 2048);

        events.publish(request);
        events.publish(event(ExecutionEvent.Type.MojoStarted, project, compile));
        events.publish(new OperationRequest<>(execution));
        events.publish(new OperationRequest<>(load));
        events.publish(new OperationResult<>(load, new LoadResult(true, 2048), null));
        events.publish(new OperationRequest<>(unpack));
        events.publish(new OperationResult<>(unpack, new StoreResult(7), null));
        events.publish(new OperationResult<>(execution, new ExecutionDetails(ExecutionOutcome.FROM_CACHE, null, null, "origin-build", 1500L), null));
        events.publish(event(ExecutionEvent.Type.MojoSucceeded, project, compile));

        assertEquals(Collections.emptyList(), worker.stop());
        List<Class<?>> types = recorded.stream().map(Object::getClass).collect(Collectors.toList());
        assertTrue(types.toString(), types.indexOf(MvnGoalExecutionStarted_1_0.class) < types.indexOf(MvnBuildCacheLocalLoadStarted_1_0.class));
        MvnGoalExecutionStarted_1_0 started = find(MvnGoalExecutionStarted_1_0.class);
        MvnBuildCacheLocalLoadStarted_1_0 loadStarted = find(MvnBuildCacheLocalLoadStarted_1_0.class);
        MvnBuildCacheLocalLoadFinished_1_0 loadFinished = find(MvnBuildCacheLocalLoadFinished_1_0.class);
        MvnBuildCacheUnpackStarted_1_0 unpackStarted = find(MvnBuildCacheUnpackStarted_1_0.class);
        MvnBuildCacheUnpackFinished_1_0 unpackFinished = find(MvnBuildCacheUnpackFinished_1_0.class);
        MvnGoalExecutionFinished_1_1 finished = find(MvnGoalExecutionFinished_1_1.class);
        assertEquals(started.id, loadStarted.goalExecutionId);
        assertEquals(loadStarted.id, loadFinished.id);
        assertEquals(Boolean.TRUE, loadFinished.hit);
        assertEquals(Long.valueOf(2048), loadFinished.archiveSize);
        assertEquals(started.id, unpackStarted.goalExecutionId);
        assertEquals(unpackStarted.id, unpackFinished.id);
        assertEquals(Long.valueOf(7), unpackFinished.archiveEntryCount);
        assertNull(unpackFinished.failureId);
        assertEquals(started.id, finished.id);
        assertEquals(MvnGoalExecutionOutcome_1.FROM_CACHE, finished.outcome);
        assertEquals("origin-build", finished.originBuildInvocationId);
        assertEquals(Long.valueOf(1500), finished.originExecutionTime);
    }

    private <T> T find(Class<T> type) {
        List<EventData> matching = recorded.stream().filter(type::isInstance).collect(Collectors.toList());
        assertEquals(type.getSimpleName(), 1, matching.size());
        return type.cast(matching.get(0));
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
        return (ExecutionEvent) Proxy.newProxyInstance(CacheEventRegistrarTest.class.getClassLoader(), new Class<?>[]{ExecutionEvent.class}, (proxy, method, args) -> {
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
}
