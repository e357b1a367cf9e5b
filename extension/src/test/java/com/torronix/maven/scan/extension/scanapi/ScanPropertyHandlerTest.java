package com.torronix.maven.scan.extension.scanapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torronix.scan.plugin.internal.service.PublishState;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionResult;
import org.junit.Test;

public class ScanPropertyHandlerTest {

    private final List<String> calls = new ArrayList<>();
    private final PublishState state = (PublishState) java.lang.reflect.Proxy.newProxyInstance(
        PublishState.class.getClassLoader(), new Class<?>[]{PublishState.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        });

    private boolean apply(String value, MavenExecutionResult result) {
        Properties props = new Properties();
        if (value != null) {
            props.setProperty("scan", value);
        }
        return ScanPropertyHandler.applyScanProperty(props, state, result);
    }

    @Test
    public void bareOrTrueValuePublishesAndFalseSuppresses() {
        MavenExecutionResult result = new DefaultMavenExecutionResult();
        assertTrue(apply("", result));
        assertTrue(apply("no", result));
        assertFalse(apply(null, result));
        assertEquals(2, calls.size());
        assertEquals("forcePublish", calls.get(0));
        assertEquals("suppress", calls.get(1));
        assertFalse(result.hasExceptions());
    }

    @Test
    public void illegalValueSuppressesAndFailsTheBuild() {
        MavenExecutionResult result = new DefaultMavenExecutionResult();
        assertTrue(apply("TRUE", result));
        assertEquals("suppress", calls.get(0));
        assertTrue(result.getExceptions().get(0).getMessage().contains("'TRUE'"));
    }
}
