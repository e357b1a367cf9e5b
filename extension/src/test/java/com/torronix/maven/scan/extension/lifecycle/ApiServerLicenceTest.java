package com.torronix.maven.scan.extension.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.entitlement.ConnectivityService;
import com.torronix.maven.common.entitlement.EntitlementModule;
import com.torronix.maven.extension.api.scan.BuildScanApi;
import com.torronix.maven.scan.extension.testevents.TestCapturer;
import com.torronix.scan.plugin.internal.service.MutableServer;
import com.torronix.scan.version.BuildAgentToolVersion;
import com.torronix.scan.version.BuildAgentVersion;
import com.torronix.scan.version.ToolVersionParser;
import com.torronix.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.logging.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiServerLicenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearProperties() {
        System.clearProperty("gradle.enterprise.storage.directory");
        System.clearProperty("scan");
    }

    @Test
    public void serverSetThroughTheApiGetsNoScanWhenTheLicenceCheckRefuses() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File serverDir = tmp.newFolder("stand-in");
        StandInServer.main(new String[]{"--port", String.valueOf(port), "--dir", serverDir.getPath()});
        System.setProperty("gradle.enterprise.storage.directory", tmp.newFolder("storage").getPath());
        System.setProperty("scan", "");
        List<String> log = new ArrayList<>();
        Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
            if (args != null && args[0] instanceof String) {
                log.add((String) args[0]);
            }
            return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? (Object) 0 : null;
        });
        BuildScanApi[] api = new BuildScanApi[1];
        PlexusContainer container = (PlexusContainer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PlexusContainer.class},
            (proxy, method, args) -> method.getName().equals("addComponent") ? api[0] = (BuildScanApi) args[0] : null);
        StorageDirectoryProvider storage = new StorageDirectoryProvider();
        ScanLifecycleParticipant participant = new ScanLifecycleParticipant(storage);
        participant.afterProjectsRead(null);
        MutableServer server = new MutableServer();
        ActiveExtensionDelegate delegate = new ActiveExtensionDelegate(container,
            BuildAgentToolVersion.forMaven(ToolVersionParser.parse("3.8.7"), BuildAgentVersion.parse("1.0.0")), null, null, logger, null,
            Guice.createInjector(new EntitlementModule()).getInstance(ConnectivityService.class), null, participant, null, storage,
            Guice.createInjector().getInstance(TestCapturer.class), server, new AccessKeyProvisioner(storage, logger, server));

        delegate.onInit(null);
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.setMultiModuleProjectDirectory(tmp.getRoot());
        request.setUserProperties(new Properties());
        MavenSession session = new MavenSession(null, null, request, new DefaultMavenExecutionResult());
        delegate.onEvent(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ExecutionEvent.class},
            (proxy, method, args) -> method.getName().equals("getSession") ? session : method.getName().equals("getType") ? ExecutionEvent.Type.SessionStarted : null));
        api[0].setServer("http://localhost:" + port + "/");
        delegate.onCompletion();

        assertTrue(log.toString(), log.contains("No build scan will be published: This stand-in server grants no licence: features that need one stay disabled."));
        assertEquals(0, new File(serverDir, "scans").list().length);
    }
}
