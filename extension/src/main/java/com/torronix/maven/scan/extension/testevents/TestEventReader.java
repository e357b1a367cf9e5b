/*
 * Reads serialized test events from a single socket connection until the stream ends, passing each
 * one to the consumer. It keeps draining after the consumer fails and rethrows that failure at the
 * end.
 */
package com.torronix.maven.scan.extension.testevents;

import com.torronix.maven.scan.extension.test.event.TestListenerEvent;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.function.Consumer;

final class TestEventReader implements Runnable {

    private final Socket clientSocket;
    private final Consumer<TestListenerEvent> consumer;
    private final LazyValue<BuildScanLogger> logger;

    TestEventReader(Socket clientSocket, Consumer<TestListenerEvent> consumer, LazyValue<BuildScanLogger> logger) {
        this.clientSocket = clientSocket;
        this.consumer = consumer;
        this.logger = logger;
    }

    @SuppressFBWarnings(value = "SECOBDES", justification = "object deserialization is intentional")
    @Override
    public void run() {
        Throwable maybeThrown = null;
        // Try-with-resources closes the stream however the loop ends.
        try (ObjectInputStream in = new ObjectInputStream(clientSocket.getInputStream())) {
            while (true) {
                TestListenerEvent evt = (TestListenerEvent) in.readObject();
                // After the first consumer failure, later events are still read but dropped.
                if (maybeThrown == null) {
                    try {
                        consumer.accept(evt);
                    } catch (Throwable t) {
                        maybeThrown = t;
                    }
                }
            }
        } catch (EOFException e) {
            // ignore when client socket has been closed
        } catch (IOException | ClassNotFoundException e) {
            logger.get().warnWithCause("Error capturing test events", e);
        }
        if (maybeThrown != null) {
            // The first consumer failure is wrapped here, so the Future.get in
            // DefaultTestEventServer.close sees it as an ExecutionException.
            throw new RuntimeException(maybeThrown);
        }
    }
}
