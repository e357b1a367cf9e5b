package com.torronix.maven.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.torronix.maven.cache.config.CacheConfiguration;
import com.torronix.maven.cache.config.CacheConfigurationFactory;
import com.torronix.maven.cache.config.CleanupConfiguration;
import com.torronix.maven.cache.config.LocalConfiguration;
import com.torronix.maven.cache.config.RemoteConfiguration;
import com.torronix.maven.cache.extension.services.ServicesModule;
import com.torronix.maven.common.inject.ScopeModule;
import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.core.cache.cacheability.Cacheability;
import com.torronix.maven.scan.extension.build.BuildStartInfo;
import com.torronix.maven.scan.extension.buildcache.listener.CacheEventRegistrar;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.eventspy.EventSpy;
import org.apache.maven.eventspy.internal.EventSpyDispatcher;
import org.apache.maven.execution.AbstractExecutionListener;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.internal.DefaultExecutionEventCatapult;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.apache.maven.session.scope.internal.SessionScope;
import org.apache.maven.session.scope.internal.SessionScopeModule;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.eclipse.sisu.wire.WireModule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GoalExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Loaded in a plugin realm of its own, as Maven loads a plugin's mojos.
     */
    public static class WriteMojo extends AbstractMojo {
        private String message;
        private File outputFile;

        @Override
        public void execute() throws MojoExecutionException {
            getLog().info("Writing " + outputFile);
            try {
                Files.createDirectories(outputFile.getParentFile().toPath());
                Files.write(outputFile.toPath(), message.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new MojoExecutionException("Could not write " + outputFile, e);
            }
        }
    }

    /**
     * What Maven's container hands the core: its lifecycle participants and event spies.
     */
    static class Container {
        final List<AbstractMavenLifecycleParticipant> participants;
        final List<EventSpy> spies;

        @Inject
        Container(List<AbstractMavenLifecycleParticipant> participants, List<EventSpy> spies) {
            this.participants = participants;
            this.spies = spies;
        }
    }

    private String storageDirectory;
    private final List<EventData> recorded = Collections.synchronizedList(new ArrayList<>());
    private final Worker worker = new Worker();
    private File cacheDir;
    private Injector injector;
    private Container container;
    private SessionScope mavenSessionScope;
    private MavenProject project;
    private MojoExecution execution;
    private MavenSession session;
    private Class<?> mojoClass;
    private File output;

    @Before
    public void startSession() throws Exception {
        storageDirectory = System.setProperty("gradle.enterprise.storage.directory", tmp.newFolder("storage").getPath());
        cacheDir = tmp.newFolder("build-cache");
        injector = Guice.createInjector(new WireModule(new SessionScopeModule(), new ScopeModule(), new ServicesModule(), new AbstractModule() {
            @Override
            protected void configure() {
                // Behind the licence check: the session's configuration has both the session and
                // the local cache enabled.
                bind(CacheConfigurationFactory.class).toInstance(new CacheConfigurationFactory(null, null, null) {
                    @Override
                    public CacheConfiguration createConfiguration(MavenSession session) {
                        return new CacheConfiguration(Cacheability.enabled(),
                            new LocalConfiguration(Cacheability.enabled(), cacheDir, new CleanupConfiguration(false, Duration.ofDays(1), Duration.ofDays(7))),
                            new RemoteConfiguration(Cacheability.remoteDisabled(), false, false, null, null, null, false, null));
                    }
                });
                bind(Container.class);
                // The build scan's listener system, wired as the scan extension wires it, fed
                // every event the spies get.
                EventListenerSystem scan = scanListenerSystem();
                bind(EventSpy.class).annotatedWith(Names.named("scan")).toInstance(new AbstractEventSpy() {
                    @Override
                    public void onEvent(Object event) {
                        scan.publish(event);
                    }
                });
                bind(GoalExecutor.class);
            }
        }));
        project = project();
        execution = execution();
        mavenSessionScope = injector.getInstance(SessionScope.class);
        mavenSessionScope.enter();
        container = injector.getInstance(Container.class);
        session = session(project, mavenSessionScope, container);
        mojoClass = pluginRealm().loadClass(WriteMojo.class.getName());
        output = new File(project.getBasedir(), "target/out/greeting.txt");
    }

    @After
    public void endSession() throws Exception {
        for (AbstractMavenLifecycleParticipant participant : container.participants) {
            participant.afterSessionEnd(session);
        }
        mavenSessionScope.exit();
        if (storageDirectory == null) {
            System.clearProperty("gradle.enterprise.storage.directory");
        } else {
            System.setProperty("gradle.enterprise.storage.directory", storageDirectory);
        }
    }

    @Test
    public void goalRestoredFromTheLocalCacheIsReportedInTheScanWithItsLoadAndUnpack() throws Exception {
        List<String> firstLog = new ArrayList<>();
        List<String> secondLog = new ArrayList<>();

        run(mojo(mojoClass, output, firstLog));
        assertEquals(1, cacheDir.list().length);
        Files.delete(output.toPath());
        run(mojo(mojoClass, output, secondLog));

        assertEquals(1, firstLog.size());
        assertEquals(0, secondLog.size());
        assertEquals("hello", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        assertEquals(Collections.emptyList(), worker.stop());
        List<MvnGoalExecutionFinished_1_1> finished = all(MvnGoalExecutionFinished_1_1.class);
        assertEquals(MvnGoalExecutionOutcome_1.SUCCESS, finished.get(0).outcome);
        assertEquals(MvnGoalExecutionOutcome_1.FROM_CACHE, finished.get(1).outcome);
        MvnGoalExecutionStarted_1_0 started = all(MvnGoalExecutionStarted_1_0.class).get(1);
        MvnBuildCacheLocalLoadStarted_1_0 loadStarted = last(MvnBuildCacheLocalLoadStarted_1_0.class);
        MvnBuildCacheLocalLoadFinished_1_0 loadFinished = last(MvnBuildCacheLocalLoadFinished_1_0.class);
        MvnBuildCacheUnpackStarted_1_0 unpackStarted = last(MvnBuildCacheUnpackStarted_1_0.class);
        MvnBuildCacheUnpackFinished_1_0 unpackFinished = last(MvnBuildCacheUnpackFinished_1_0.class);
        // The entry is unpacked while it is read from the local cache.
        List<Class<?>> second = recorded.subList(recorded.indexOf(started), recorded.size()).stream().map(Object::getClass).collect(Collectors.toList());
        assertEquals(Arrays.asList(MvnGoalExecutionStarted_1_0.class, MvnBuildCacheLocalLoadStarted_1_0.class, MvnBuildCacheUnpackStarted_1_0.class,
            MvnBuildCacheUnpackFinished_1_0.class, MvnBuildCacheLocalLoadFinished_1_0.class, MvnGoalExecutionFinished_1_1.class), second);
        assertEquals(started.id, loadStarted.goalExecutionId);
        assertEquals(Boolean.TRUE, loadFinished.hit);
        assertEquals(started.id, unpackStarted.goalExecutionId);
        assertEquals(unpackStarted.id, unpackFinished.id);
        assertEquals(started.id, finished.get(1).id);
    }

    @Test
    public void rerunGoalsRunsTheGoalAgainInsteadOfRestoringIt() throws Exception {
        List<String> log = new ArrayList<>();
        // Read once per project, when its goal executor is made.
        System.setProperty("rerunGoals", "true");
        try {
            run(mojo(mojoClass, output, log));
            Files.delete(output.toPath());
            run(mojo(mojoClass, output, log));
        } finally {
            System.clearProperty("rerunGoals");
        }

        assertEquals(2, log.size());
        assertEquals(Collections.emptyList(), worker.stop());
        assertEquals(MvnGoalExecutionOutcome_1.SUCCESS, last(MvnGoalExecutionFinished_1_1.class).outcome);
    }

    @Test
    public void goalOverwritingAnOutputThatWasThereBeforeIsNotStored() throws Exception {
        Files.createDirectories(output.getParentFile().toPath());
        Files.write(output.toPath(), "stale".getBytes(StandardCharsets.UTF_8));

        run(mojo(mojoClass, output, new ArrayList<>()));

        assertEquals(Collections.emptyList(), worker.stop());
        MvnGoalExecutionFinished_1_1 finished = last(MvnGoalExecutionFinished_1_1.class);
        assertEquals(MvnGoalExecutionOutcome_1.SUCCESS, finished.outcome);
        assertEquals("Build caching was not enabled for this goal execution because pre-existing files were modified. Cacheable goals may only create new files.", finished.nonCacheableReason);
        assertEquals(0, cacheDir.list().length);
    }

    private EventListenerSystem scanListenerSystem() {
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
        return EventListenerSystemFactory.create(worker, timestamps, attachments, registry -> {
            FileRefRootsReporter.register(sink, registry);
            MojoExecutionEventHandler.registerMojoEvents(sink, registry, IdAllocator.withDefaultHasher(), IdAllocator.withDefaultHasher(), mojoExecutionIds);
        }, cacheRegistry -> CacheEventRegistrar.register(sink, cacheRegistry, mojoExecutionIds));
    }

    private <T> List<T> all(Class<T> type) {
        return recorded.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private <T> T last(Class<T> type) {
        List<T> matching = all(type);
        return matching.get(matching.size() - 1);
    }

    private void run(Mojo mojo) throws Exception {
        DefaultExecutionEventCatapult events = new DefaultExecutionEventCatapult();
        events.fire(ExecutionEvent.Type.MojoStarted, session, execution);
        injector.getInstance(GoalExecutor.class).execute(mojo, ExecutionContext.create(project, execution, session));
        events.fire(ExecutionEvent.Type.MojoSucceeded, session, execution);
    }

    private MavenProject project() throws Exception {
        Model model = new Model();
        model.setGroupId("org.example");
        model.setArtifactId("app");
        model.setVersion("1.0");
        MavenProject project = new MavenProject(model);
        project.setFile(new File(tmp.newFolder("app"), "pom.xml"));
        Plugin plugin = new Plugin();
        plugin.setGroupId("com.torronix");
        plugin.setArtifactId("gradle-enterprise-maven-extension");
        plugin.setConfiguration(Xpp3DomBuilder.build(new StringReader("<configuration><gradleEnterprise><plugins>"
            + "<plugin><groupId>org.example</groupId><artifactId>writer-plugin</artifactId>"
            + "<inputs><properties><property><name>message</name></property></properties></inputs>"
            + "<outputs><files><file><name>outputFile</name></file></files><cacheableBecause>it only writes its output file</cacheableBecause></outputs>"
            + "</plugin></plugins></gradleEnterprise></configuration>")));
        project.getBuild().addPlugin(plugin);
        return project;
    }

    private static MojoExecution execution() throws Exception {
        Plugin plugin = new Plugin();
        plugin.setGroupId("org.example");
        plugin.setArtifactId("writer-plugin");
        plugin.setVersion("1.0");
        PluginDescriptor pluginDescriptor = new PluginDescriptor();
        pluginDescriptor.setGroupId("org.example");
        pluginDescriptor.setArtifactId("writer-plugin");
        pluginDescriptor.setVersion("1.0");
        pluginDescriptor.setGoalPrefix("writer");
        pluginDescriptor.setPlugin(plugin);
        MojoDescriptor descriptor = new MojoDescriptor();
        descriptor.setGoal("write");
        descriptor.setImplementation(WriteMojo.class.getName());
        descriptor.setPluginDescriptor(pluginDescriptor);
        for (String name : new String[] {"message", "outputFile"}) {
            Parameter parameter = new Parameter();
            parameter.setName(name);
            descriptor.addParameter(parameter);
        }
        return new MojoExecution(descriptor, "default-write");
    }

    /**
     * Starts the session as Maven does: event spies chained into the execution listener, the session
     * seeded into Maven's session scope, then the lifecycle participants told of the session's start.
     */
    private static MavenSession session(MavenProject project, SessionScope mavenSessionScope, Container container) throws Exception {
        EventSpyDispatcher spies = new EventSpyDispatcher();
        spies.setEventSpies(container.spies);
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setBaseDirectory(project.getBasedir());
        request.setMultiModuleProjectDirectory(project.getBasedir());
        request.setLocalRepository(new MavenArtifactRepository("local", new File(project.getBasedir(), "repo").toURI().toString(),
            new DefaultRepositoryLayout(), new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy()));
        request.setExecutionListener(spies.chainListener(new AbstractExecutionListener()));
        spies.onEvent(request);
        MavenSession session = new MavenSession(null, null, request, new DefaultMavenExecutionResult());
        session.setCurrentProject(project);
        mavenSessionScope.seed(MavenSession.class, session);
        for (AbstractMavenLifecycleParticipant participant : container.participants) {
            participant.afterSessionStart(session);
        }
        return session;
    }

    /**
     * A realm holding only the mojo's class file, importing the plugin API, as Maven builds a
     * plugin's realm.
     */
    private ClassRealm pluginRealm() throws Exception {
        String classFile = WriteMojo.class.getName().replace('.', '/') + ".class";
        File pluginDir = tmp.newFolder("writer-plugin");
        File copy = new File(pluginDir, classFile);
        Files.createDirectories(copy.getParentFile().toPath());
        try (InputStream in = WriteMojo.class.getClassLoader().getResourceAsStream(classFile)) {
            Files.copy(in, copy.toPath());
        }
        ClassRealm realm = new ClassWorld().newRealm("plugin>org.example:writer-plugin:1.0", null);
        realm.importFrom(GoalExecutorTest.class.getClassLoader(), "org.apache.maven.plugin");
        realm.addURL(pluginDir.toURI().toURL());
        return realm;
    }

    private static Mojo mojo(Class<?> mojoClass, File output, List<String> log) throws Exception {
        Mojo mojo = (Mojo) mojoClass.getConstructor().newInstance();
        assertFalse(mojo instanceof WriteMojo);
        set(mojo, "message", "hello");
        set(mojo, "outputFile", output);
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void info(CharSequence content) {
                log.add(content.toString());
            }
        });
        return mojo;
    }

    private static void set(Object mojo, String name, Object value) throws Exception {
        Field field = mojo.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }
}
