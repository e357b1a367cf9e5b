/*
 * Streams test listener events from this JVM to a listener on the loopback address over a plain
 * TCP socket, using Java object serialization. Callers add events to a bounded queue while holding
 * the shared lock. A single background thread takes them in batches, writes them and flushes after
 * each batch. start must run first: it blocks until the socket connects or the sender ends. close
 * queues an end marker, waits for the sender to finish and then shuts down the executor.
 */
package com.torronix.maven.scan.extension.test.client;

import com.torronix.maven.scan.extension.test.event.TestListenerEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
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

public final class EventSocketClient implements Closeable {

    /**
     * The sender compares against this sentinel by identity and returns when it reaches it, so
     * anything after it in the same batch is not written.
     */
    private static final Object END_MARKER = new Object();

    private static final int DEFAULT_TIMEOUT_SECONDS = 10;

    private final BlockingQueue<Object> queue;

    private final Object lock;

    private final com.torronix.maven.scan.extension.test.logging.Logger logger;

    private final ClientThreadFactory threadFactory;

    private final int queueTimeoutSeconds;

    private ExecutorService executor;

    private Future<?> senderFuture;

    private boolean closed;

    public EventSocketClient(Object lock, String threadSuffix) {
        this(lock, new com.torronix.maven.scan.extension.test.logging.DefaultLogger(), threadSuffix, DEFAULT_TIMEOUT_SECONDS);
    }

    public EventSocketClient(Object lock, com.torronix.maven.scan.extension.test.logging.Logger logger, String threadSuffix, int queueTimeoutInSeconds) {
        // The queue holds at most 1000 items; when it is full, producers wait up to
        // queueTimeoutSeconds before the item is dropped.
        this.queue = new ArrayBlockingQueue<>(1000);
        this.lock = lock;
        this.logger = logger;
        this.threadFactory = new ClientThreadFactory(threadSuffix);
        this.queueTimeoutSeconds = queueTimeoutInSeconds;
    }

    public void start() {
        final InetSocketAddress socketAddress = listenerSocketAddress();
        this.executor = Executors.newSingleThreadExecutor(threadFactory);
        // The sender counts this down after connecting, or in its finally block if it fails, so
        // start returns in either case.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        this.senderFuture = executor.submit(() -> sendEvents(socketAddress, countDownLatch));
        awaitLatch(countDownLatch);
    }

    private InetSocketAddress listenerSocketAddress() {
        final InetAddress address = InetAddress.getLoopbackAddress();
        try {
            // A missing property makes parseInt see null and throw NumberFormatException, so it is
            // handled like a malformed port. The rethrow makes start fail before any executor is
            // created.
            int port = Integer.parseInt(System.getProperty("gradle.enterprise.listener.port"));
            return new InetSocketAddress(address, port);
        } catch (NumberFormatException ex) {
            logger.log("Could not determine test listener port", ex);
            throw ex;
        }
    }

    @SuppressFBWarnings(justification = "use of unencrypted socket is intentional", value = "SECUS")
    private void sendEvents(InetSocketAddress address, CountDownLatch countDownLatch) {
        Socket socket = null;
        ObjectOutputStream outputStream = null;
        try {
            socket = new Socket();
            // Connection attempts time out after 5000 ms.
            socket.connect(address, 5000);
            countDownLatch.countDown();
            outputStream = new ObjectOutputStream(socket.getOutputStream());
            List<Object> buffer = new ArrayList<>();
            boolean interrupted = false;
            // An interrupt does not stop the loop at once: it keeps running until the queue is
            // empty, so events already queued are still written.
            while (!interrupted || !queue.isEmpty()) {
                try {
                    buffer.add(queue.take());
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                // Moves everything else already queued into the buffer, so one flush covers the
                // whole batch; for example, three queued events give three writes and one flush.
                queue.drainTo(buffer);
                // The buffer is empty only when take was interrupted and nothing else was waiting.
                if (buffer.isEmpty()) {
                    continue;
                }
                for (Object event : buffer) {
                    if (event == END_MARKER) {
                        return;
                    }
                    outputStream.writeObject(event);
                }
                outputStream.flush();
                buffer.clear();
            }
        } catch (IOException e) {
            logger.log("Could not send event", e);
            // Clearing the queue frees producers that are blocked on a full queue. Later calls to
            // send are rejected because the future is then done.
            queue.clear();
        } finally {
            closeQuietly(outputStream);
            closeSocketQuietly(socket);
            // Releases start when connect failed. A second countDown on a latch that is already
            // zero has no effect.
            countDownLatch.countDown();
        }
    }

    public void send(TestListenerEvent event) {
        synchronized (lock) {
            // Events are accepted before start, while senderFuture is still null, and are sent
            // once the sender runs. After close, or once the sender has ended, they are only
            // logged.
            if (!closed && (senderFuture == null || !senderFuture.isDone())) {
                enqueue(event);
            } else {
                logger.log("Could not send test event, as connection is closed");
            }
        }
    }

    void logError(String msg, Throwable t) {
        logger.log(msg, t);
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            enqueue(END_MARKER);
            awaitSender();
            shutdownExecutor();
        }
    }

    private void enqueue(Object event) {
        try {
            // offer waits up to the timeout for free space and returns false if none appears.
            if (!queue.offer(event, queueTimeoutSeconds, TimeUnit.SECONDS)) {
                logger.log("Timeout exceeded to queue test event");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the event is not queued.
            Thread.currentThread().interrupt();
        }
    }

    private void awaitLatch(CountDownLatch countDownLatch) {
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void awaitSender() {
        try {
            senderFuture.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.log("Could not send events to Maven JVM", e);
        }
    }

    private void shutdownExecutor() {
        try {
            executor.shutdown();
            // Waits at most 5 seconds; whether the executor actually terminated is not checked.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                // quietly
            }
        }
    }

    private void closeSocketQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
                // quietly
            }
        }
    }

    private static final class ClientThreadFactory implements ThreadFactory {

        private static final String THREAD_NAME = "build-scan-test-client";

        /**
         * Each factory owns one thread group, and every thread it creates gets the same name,
         * built from the fixed suffix.
         */
        private final ThreadGroup group = new ThreadGroup(THREAD_NAME);
        private final String suffix;

        private ClientThreadFactory(String threadSuffix) {
            this.suffix = threadSuffix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(group, r, THREAD_NAME + "-" + this.suffix);
        }
    }
}
