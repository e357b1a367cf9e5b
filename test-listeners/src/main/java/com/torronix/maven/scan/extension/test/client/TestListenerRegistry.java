package com.torronix.maven.scan.extension.test.client;

import java.io.IOException;

/**
 * Connects a listener's client to the build, so its events are sent from then on.
 */
public final class TestListenerRegistry {

    /**
     * A client that cannot connect only logs: the tests run on without capture.
     */
    public static void register(TestEventClient client) {
        try {
            client.start();
        } catch (IOException e) {
            client.logError("Could not connect to the Maven JVM to send test events", e);
        }
    }

    private TestListenerRegistry() {
    }
}
