/*
 * Receives test events from test JVMs over loopback TCP. start opens a server socket on a free
 * port and runs an accept loop on the executor. Each accepted connection gets its own
 * TestEventReader task, which feeds the shared consumer. close waits for every reader task to
 * finish and then closes the server socket, which ends the accept loop.
 */
package com.torronix.maven.scan.extension.testevents;

import com.torronix.maven.scan.extension.test.event.TestListenerEvent;
import com.torronix.scan.plugin.internal.LazyValue;
import com.torronix.scan.plugin.internal.logging.BuildScanLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

final class DefaultTestEventServer implements TestEventServer {

    private final LazyValue<BuildScanLogger> logger;
    private final ExecutorService executor;
    private final List<Future<?>> listenerFutures = new CopyOnWriteArrayList<>();

    private ServerSocket serverSocket;

    DefaultTestEventServer(LazyValue<BuildScanLogger> logger, ExecutorService executor) {
        this.logger = logger;
        this.executor = executor;
    }

    @SuppressFBWarnings(value = "SECUSS", justification = "Use of unencrypted server socket is intentional")
    @Override
    public InetSocketAddress start(Consumer<TestListenerEvent> consumer) throws IOException {
        // Port 0 lets the OS pick a free port. The backlog is 50, and binding to loopback limits
        // connections to the local machine.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        CountDownLatch cdl = new CountDownLatch(1);
        executor.submit(() -> {
            // start waits on this latch, so it returns only after the accept task has begun
            // running.
            cdl.countDown();
            try {
                while (true) {
                    Socket clientSocket = serverSocket.accept();
                    // Futures are kept so close can wait for each reader and see the consumer
                    // failures it rethrows.
                    listenerFutures.add(executor.submit(new TestEventReader(clientSocket, consumer, logger)));
                }
            } catch (SocketException e) {
                // ignore when it's thrown by the serverSocket.close()
                if (!serverSocket.isClosed()) {
                    logger.get().debugWithCause("Error accessing the Test VM socket", e);
                }
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.get().warnWithCause("Error capturing test events", e);
                }
            }
        });

        try {
            // If interrupted, the flag is restored and the address is still returned.
            cdl.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    @Override
    public void close() throws IOException {
        try {
            // The size is read again on each pass, so readers added while close is waiting are
            // awaited too.
            for (int i = 0; i < listenerFutures.size(); i++) {
                // Blocks until that reader's client closes its stream. The first failure stops
                // waiting for the remaining readers.
                listenerFutures.get(i).get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.get().warnWithCause("Error closing test event listener", e);
        } finally {
            // Runs even after a failure or an interrupt.
            serverSocket.close();
        }
    }
}
