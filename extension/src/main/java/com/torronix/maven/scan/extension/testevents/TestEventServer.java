/*
 * Contract for a closeable server that hands test events to a consumer and reports the address it
 * listens on.
 */
package com.torronix.maven.scan.extension.testevents;

import com.torronix.maven.scan.extension.test.event.TestListenerEvent;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

interface TestEventServer extends Closeable {

    /**
     * Inactive server: start returns null instead of an address, and close does nothing.
     */
    TestEventServer NO_OP = new TestEventServer() {
        @Override
        public InetSocketAddress start(Consumer<TestListenerEvent> consumer) {
            return null;
        }

        @Override
        public void close() {

        }
    };

    InetSocketAddress start(Consumer<TestListenerEvent> consumer) throws IOException;

    @Override
    void close() throws IOException;
}
