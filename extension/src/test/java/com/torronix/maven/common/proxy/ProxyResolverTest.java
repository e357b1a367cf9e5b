package com.torronix.maven.common.proxy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.settings.Proxy;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.building.SettingsProblem;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;
import org.junit.Test;

public class ProxyResolverTest {

    private final SettingsDecrypter decrypter = request -> new SettingsDecryptionResult() {
        public Server getServer() { return null; }
        public List<Server> getServers() { return request.getServers(); }
        public Proxy getProxy() { return null; }
        public List<Proxy> getProxies() { return request.getProxies(); }
        public List<SettingsProblem> getProblems() { return Collections.emptyList(); }
    };

    @Test
    public void nonProxyHostsBypassTheProxy() {
        Proxy proxy = new Proxy();
        proxy.setProtocol("https");
        proxy.setHost("proxy.example");
        proxy.setNonProxyHosts("localhost|*.Internal.example");
        MavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.addProxy(proxy);

        assertSame(proxy, ProxyResolver.findProxy(request, decrypter, URI.create("https://ge.example/")));
        assertNull(ProxyResolver.findProxy(request, decrypter, URI.create("https://ge.internal.example/")));
        assertNull(ProxyResolver.findProxy(request, decrypter, URI.create("https://localhost:8443/")));
    }
}
