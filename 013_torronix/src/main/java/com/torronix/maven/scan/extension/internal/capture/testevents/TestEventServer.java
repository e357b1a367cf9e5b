/*
 * Receives test events from test VMs over a loopback TCP socket. start binds an ephemeral port,
 * runs an accept loop on the executor and returns the bound address. Each accepted connection is
 * handed to a TestEventConnection that runs asynchronously on the same executor. close waits for
 * every connection task recorded so far, then closes the server socket, which ends the accept
 * loop.
 */
package com.torronix.maven.scan.extension.internal.capture.testevents;

import com.torronix.enterprise.java.Checks;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.event.ScanEvent;
import com.torronix.scan.plugin.internal.event.clock.EventClock;
import com.torronix.scan.plugin.internal.logging.ScanLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

final class TestEventServer implements TestEventReceiver {

    private final ScanLogger logger;
    private final ExecutorService executor;
    private final int expectedConnectionCount;
    /**
     * The accept thread adds to this list while close takes a snapshot, so it is synchronized and
     * close copies and clears it under its lock.
     */
    private final List<CompletableFuture<?>> connectionFutures = Collections.synchronizedList(new ArrayList<>());
    private final EventClock eventClock;
    private final LocalExecutorInformation localExecutorInformation;

    @Nullable
    private ServerSocket serverSocket;

    TestEventServer(ScanLogger logger, ExecutorService executor, int expectedConnectionCount, EventClock eventClock, LocalExecutorInformation localExecutorInformation) {
        this.logger = logger;
        this.executor = executor;
        this.expectedConnectionCount = expectedConnectionCount;
        this.eventClock = eventClock;
        this.localExecutorInformation = localExecutorInformation;
    }

    @Override
    @SuppressFBWarnings(value = "SECUSS", justification = "Use of unencrypted server socket is intentional")
    public InetSocketAddress start(Consumer<ScanEvent> eventConsumer) throws IOException {
        // Port 0 lets the system choose a free port; the backlog is the expected connection count,
        // and only loopback connections are accepted.
        serverSocket = new ServerSocket(0, expectedConnectionCount, InetAddress.getLoopbackAddress());
        // The latch lets start return only once the accept task has begun running on the executor.
        CountDownLatch latch = new CountDownLatch(1);
        executor.submit(() -> {
            latch.countDown();
            while (true) {
                try {
                    Socket connection = serverSocket.accept();
                    connectionFutures.add(CompletableFuture.runAsync(new TestEventConnection(connection, eventConsumer, logger, eventClock, localExecutorInformation), executor));
                } catch (SocketException e) {
                    // After close, accept fails with a SocketException; a closed socket means
                    // normal shutdown, so nothing is logged.
                    if (!serverSocket.isClosed()) {
                        logger.debug("Error accessing the Test VM socket", e);
                    }
                    return;
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        logger.warn("Error capturing test events", e);
                    }
                    return;
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the address is still returned.
            Thread.currentThread().interrupt();
        }
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    @Override
    public void close() throws IOException {
        try {
            CompletableFuture<?>[] futures;
            synchronized (connectionFutures) {
                futures = connectionFutures.toArray(new CompletableFuture<?>[0]);
                connectionFutures.clear();
            }
            // Waits for every snapshotted connection task; a failing task surfaces as a
            // CompletionException that is logged below.
            CompletableFuture.allOf(futures).join();
            // A connection that arrives after the snapshot leaves the list non-empty and raises
            // IllegalStateException, which is logged.
            Checks.checkState(connectionFutures.isEmpty(),
                                    () -> "A new event listener has connected unexpectedly while closing the socket");
        } catch (CompletionException | IllegalStateException e) {
            logger.warn("Error closing test event listener", com.torronix.enterprise.java.exception.Exceptions.unwrap(e));
        } finally {
            // The socket is null if start was never called; otherwise it is closed even when
            // waiting failed.
            if(serverSocket != null){
                serverSocket.close();
            }
        }
    }

}
