/*
 * Streams test events from this JVM to a listener over a loopback TCP socket using Java
 * serialization. start runs a single sender thread that connects through a retrying connector,
 * blocks the caller until that connection attempt ends, and then queues a fork-detected event.
 * sendTestEvent puts events on a bounded queue, and the sender takes them off in batches and
 * writes each batch to an ObjectOutputStream. close queues a sentinel object, waits for the sender
 * to write everything ahead of it, and shuts the executor down. sendTestEvent and close both
 * synchronize on the lock object supplied by the caller.
 */
package com.torronix.maven.scan.extension.test.listener.obfuscated.connection;

import com.torronix.maven.scan.extension.test.event.ForkDetectedEvent;
import com.torronix.maven.scan.extension.test.event.TestGoalListenerEvent;
import com.torronix.maven.scan.extension.test.listener.obfuscated.common.DurationFormat;
import com.torronix.maven.scan.extension.test.listener.obfuscated.common.Pid;
import com.torronix.maven.scan.extension.test.listener.obfuscated.error.Exceptions;
import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.Logger;
import com.torronix.maven.scan.extension.test.listener.obfuscated.logging.LoggerImpl;
import com.torronix.maven.scan.extension.test.listener.obfuscated.retry.RetryBuilder;
import com.torronix.maven.scan.extension.test.listener.obfuscated.retry.RetryException;
import com.torronix.maven.scan.extension.test.listener.obfuscated.retry.RetryPolicies;
import com.torronix.maven.scan.extension.test.listener.obfuscated.time.Clock;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class SocketEventClient implements Closeable {

    /**
     * Sentinel that the sender loop compares with equals; when it is reached the sender returns,
     * so any items after it in the same batch are not written.
     */
    private static final Object POISON_PILL = new Object();
    /**
     * Number of seconds enqueue waits for free queue space before it drops an event and logs a
     * message.
     */
    private static final int DEFAULT_QUEUE_TIMEOUT_SECONDS = 10;
    /**
     * Timeout for each connect attempt; DEFAULT_CONNECTOR passes it to Socket.connect in
     * milliseconds, so 30 s becomes 30000.
     */
    private static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Monitor supplied by the caller; sendTestEvent and close both hold it, so a send blocks while
     * close waits for the sender to finish.
     */
    private final Object lock;
    private final Logger logger;
    private final NamedThreadFactory threadFactory;
    private final int queueTimeoutInSeconds;
    private final Duration connectionTimeout;
    /**
     * The constructor only ever stores the retrying wrapper here, never the raw connector it was
     * given.
     */
    private final SocketConnector connector;

    /**
     * Holds at most 1000 entries; when it is full, enqueue blocks the producer for up to
     * queueTimeoutInSeconds.
     */
    private final BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1000);

    /**
     * Null until start runs; awaitSending, shutdownExecutor and sendTestEvent all check for that.
     */
    private ExecutorService executor;
    private Future<?> sender;
    /**
     * Guarded by lock; once it is true, later sends are dropped and close does nothing.
     */
    private boolean closed;

    public SocketEventClient(Object lock, String threadSuffix) {
        this(lock, new LoggerImpl(), threadSuffix, DEFAULT_QUEUE_TIMEOUT_SECONDS, DEFAULT_CONNECTION_TIMEOUT, SocketConnector.DEFAULT_CONNECTOR);
    }

    public SocketEventClient(
            Object lock,
            Logger logger,
            String threadSuffix,
            int queueTimeoutInSeconds,
            Duration connectionTimeout,
            SocketConnector connector) {
        this.lock = lock;
        this.logger = logger;
        this.threadFactory = new NamedThreadFactory(threadSuffix);
        this.queueTimeoutInSeconds = queueTimeoutInSeconds;
        this.connectionTimeout = connectionTimeout;
        this.connector = new RetryingSocketConnector(connector);
    }

    public void start() {
        start(readListenerPort());
    }

    /**
     * Always connects to the loopback interface, never to a remote host.
     */
    public void start(int port) {
        start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Blocks until the sender thread has connected or its attempt has ended, because sendEvents
     * counts the latch down on both paths.
     */
    public void start(InetSocketAddress socketAddress) {
        this.executor = Executors.newSingleThreadExecutor(threadFactory);
        CountDownLatch latch = new CountDownLatch(1);
        this.sender = executor.submit(() -> sendEvents(socketAddress, latch));
        awaitLatch(latch);
        // Queued after the wait, so unless another thread sends at the same time, it is the first
        // object written to the stream.
        enqueue(createForkDetectedEvent());
    }

    /**
     * Integer.parseInt also throws NumberFormatException for an unset (null) property, so a
     * missing value and a malformed value are both logged and rethrown to the caller of start.
     */
    private int readListenerPort() {
        try {
            return Integer.parseInt(System.getProperty("gradle.enterprise.listener.port"));
        } catch (NumberFormatException e) {
            logger.error("Could not determine test listener port", e);
            throw e;
        }
    }

    private static ForkDetectedEvent createForkDetectedEvent() {
        Long timestampObject = Clock.read();
        // A null clock reading becomes 0 instead of failing when it is unboxed.
        long timestamp = timestampObject == null ? 0 : timestampObject;
        long forkId = Pid.current().get();
        return new ForkDetectedEvent(forkId, timestamp);
    }

    /**
     * Runs on the sender thread: it connects, releases the waiting start call, then loops by
     * taking one queued item (which blocks) and draining the rest, so each pass writes one batch.
     */
    @SuppressFBWarnings(value = "SECUS", justification = "use of unencrypted socket is intentional")
    private void sendEvents(InetSocketAddress address, CountDownLatch countDownLatch) {
        Socket socket = null;
        ObjectOutputStream stream = null;
        try {
            socket = connector.connect(address, connectionTimeout);
            final int port = socket.getPort();
            logger.debug(() -> "Opened BuildScanSocketConnection on port " + port);
            // Released here only after a successful connect; on failure paths the finally block
            // releases it.
            countDownLatch.countDown();
            stream = new ObjectOutputStream(socket.getOutputStream());
            List<Object> items = new ArrayList<>();
            boolean interrupted = false;
            // Keeps going until the thread has been interrupted and the queue is empty, so an
            // interrupt from cancel(true) still lets the items already queued be written.
            while (!interrupted || !queue.isEmpty()) {
                try {
                    // Blocks until at least one item exists; the InterruptedException clears the
                    // thread's interrupt flag, so the local variable records the interrupt
                    // instead.
                    items.add(queue.take());
                } catch (InterruptedException e) {
                    interrupted = true;
                }

                // Moves everything else that is queued into the same batch without blocking.
                queue.drainTo(items);

                if (!items.isEmpty()) {
                    for (Object item : items) {
                        if (item.equals(POISON_PILL)) {
                            return;
                        } else {
                            logger.debug(() -> "Writing event: " + item);
                            stream.writeObject(item);
                        }
                    }
                    // reset clears the stream's back-reference table, so an object sent again is
                    // serialized afresh and the table does not grow across batches; flush then
                    // pushes the batch to the socket.
                    stream.reset();
                    stream.flush();
                    items.clear();
                }
            }
        } catch (SocketTimeoutException e) {
            logger.error("Failed to establish connection to Maven VM within timeout of " + DurationFormat.format(connectionTimeout), e);
        } catch (IOException e) {
            logger.error("Could not send event", e);
        } finally {
            closeQuietly(stream);
            closeQuietly(socket);
            // After a successful connect this second countDown has no effect, but after a failed
            // connect it is what lets start return.
            countDownLatch.countDown();
        }
    }

    /**
     * Drops the event with a log line when the client is closed or not started, or when the sender
     * has already ended, for example after a failed connect.
     */
    public void sendTestEvent(TestGoalListenerEvent event) {
        synchronized (lock) {
            if (!closed && sender != null && !sender.isDone()) {
                enqueue(event);
            } else {
                logger.log("Could not send test event, as connection is closed");
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (!closed) {
                logger.info("Closing BuildScanSocketConnection");
                closed = true;
                // The sentinel goes behind every event already queued, so those events are written
                // before the sender stops.
                enqueue(POISON_PILL);
                // Waits with no timeout for the sender to exit; holding lock the whole time keeps
                // other sends out.
                awaitSending();
                shutdownExecutor();
            }
        }
    }

    /**
     * The caller gets no error when an event is not queued; the only sign is a log line.
     */
    private void enqueue(Object event) {
        try {
            if (!queue.offer(event, queueTimeoutInSeconds, TimeUnit.SECONDS)) {
                logger.log("Timeout exceeded to queue test event");
            }
        } catch (InterruptedException e) {
            if (!queue.offer(event)) {
                logger.log("Interrupted while trying to queue test event");
            }
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An interrupt ends the wait early and restores the flag, so start can go on before the
     * connection attempt has settled.
     */
    private static void awaitLatch(CountDownLatch countDownLatch) {
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An ExecutionException is unwrapped before it is logged; an interrupt cancels the sender with
     * interruption, which makes its loop write the items still queued and then stop.
     */
    private void awaitSending() {
        if (sender != null) {
            try {
                sender.get();
            } catch (InterruptedException e) {
                logger.log("Interrupted while trying to complete sending events to Maven JVM");
                sender.cancel(true);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                logger.error("Could not send events to Maven JVM", Exceptions.unwrap(e));
            }
        }
    }

    /**
     * Waits at most 5 seconds for the sender thread to end and ignores whether it did.
     */
    private void shutdownExecutor() {
        if (executor != null) {
            try {
                executor.shutdown();
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Swallows close failures, so in sendEvents' finally block the socket is still closed and the
     * latch still released after the stream fails to close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Overload for Socket that swallows close failures the same way.
     */
    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Gives every thread it creates the fixed prefix plus the client's suffix as its name, and
     * each factory puts its threads in one thread group of its own.
     */
    private static final class NamedThreadFactory implements ThreadFactory {

        private static final String THREAD_NAME = "gradle-enterprise-test-client";

        private final ThreadGroup group = new ThreadGroup(THREAD_NAME);
        private final String suffix;

        private NamedThreadFactory(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(group, r, THREAD_NAME + '-' + suffix);
        }

    }

    public interface SocketConnector {

        /**
         * Opens an unconnected socket and connects it with the timeout in milliseconds;
         * Math.toIntExact throws ArithmeticException for durations beyond int range, and
         * Socket.connect treats a zero timeout as no timeout.
         */
        SocketConnector DEFAULT_CONNECTOR = (address, duration) -> {
            Socket socket = new Socket();
            socket.connect(address, Math.toIntExact(duration.toMillis()));
            return socket;
        };

        Socket connect(InetSocketAddress address, Duration connectionTimeout) throws IOException;
    }

    /**
     * Not static, so its callbacks can log through the client's logger; it wraps another connector
     * in a retry policy that is built once in the constructor.
     */
    private class RetryingSocketConnector implements SocketConnector {

        private final RetryBuilder<Socket> retryingConnect;
        private final SocketConnector delegate;

        RetryingSocketConnector(SocketConnector delegate) {
            this.delegate = delegate;
            int maxRetries = 10;
            // Set up to handle BindException, with a backoff from 500 ms up to 5 s and at most 10
            // retries; it logs each failed attempt, a success that needed retries, and running out
            // of retries.
            this.retryingConnect = RetryBuilder.<Socket>builder()
                    .handle(BindException.class)
                    .withBackoff(Duration.ofMillis(500), Duration.ofSeconds(5))
                    .withMaxRetries(maxRetries)
                    .onFailedAttempt(event -> logger.error("Failed to connect to Maven JVM (attempt " + event.getAttemptCount() + " of " + maxRetries + ")", event.getLastFailure()))
                    .onSuccess(event -> {
                        if (event.wasRetried()) {
                            logger.log("Successfully retried connecting to Maven JVM after " + event.getAttemptCount() + " attempts (total duration: " + DurationFormat.format(event.getElapsedTime()) + ")");
                        }
                    })
                    .onRetriesExceeded(event -> logger.log("Exceeded max retries for connecting to Maven JVM after " + event.getAttemptCount() + " attempts (total duration: " + DurationFormat.format(event.getElapsedTime()) + ")"))
                    .build();
        }

        @Override
        public Socket connect(InetSocketAddress address, Duration connectionTimeout) throws IOException {
            try {
                return RetryPolicies.of(retryingConnect)
                        .run(() -> delegate.connect(address, connectionTimeout));
            } catch (RetryException retryException) {
                if (retryException.getCause() instanceof IOException) {
                    throw (IOException) retryException.getCause();
                } else if (retryException.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) retryException.getCause();
                } else {
                    throw retryException;
                }
            }
        }

    }
}
