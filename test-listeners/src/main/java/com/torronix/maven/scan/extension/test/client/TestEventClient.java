/*
 * Streams test events to a listener on the loopback address, whose port comes from a system
 * property. Callers put events on a bounded queue under a lock shared with the caller. A single
 * sender thread drains the queue and writes each event as a serialized Java object over the socket
 * until it meets the end marker. start blocks until the connection attempt succeeds or ends. close
 * queues the end marker, waits for the sender to finish and shuts down its executor.
 */
package com.torronix.maven.scan.extension.test.client;

import com.torronix.maven.scan.extension.test.logging.DefaultTestLogger;
import com.torronix.maven.scan.extension.test.logging.TestLogger;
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

public final class TestEventClient implements Closeable {

  // Marks the end of the event stream for the sender thread.
  private static final Object POISON_PILL = new Object();
  /**
   * Seconds to wait for queue space before an event is dropped with a log message.
   */
  private static final int DEFAULT_QUEUE_TIMEOUT_SECONDS = 10;

  /**
   * Capacity 1000: when the queue is full, producers block for up to the queue timeout.
   */
  private final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1000);
  /**
   * Supplied by the caller, so queueing events and closing are serialized with the caller's own
   * work done under the same lock.
   */
  private final Object lock;
  private final TestLogger logger;
  private final NamedThreadFactory threadFactory;
  private final int queueTimeoutSeconds;
  private ExecutorService executor;
  private Future<?> senderFuture;
  /**
   * Guarded by lock. Once it is set, sendEvent logs and drops events.
   */
  private boolean closed;

  public TestEventClient(Object lock, String threadSuffix) {
    this(lock, new DefaultTestLogger(), threadSuffix, DEFAULT_QUEUE_TIMEOUT_SECONDS);
  }

  public TestEventClient(Object lock, TestLogger logger, String threadSuffix, int queueTimeoutInSeconds) {
    this.lock = lock;
    this.logger = logger;
    this.threadFactory = new NamedThreadFactory(threadSuffix);
    this.queueTimeoutSeconds = queueTimeoutInSeconds;
  }

  public void start() throws IOException {
    // A missing or non-numeric port property throws NumberFormatException here, before any thread
    // is started.
    final InetSocketAddress socketAddress = resolveListenerAddress();
    executor = Executors.newSingleThreadExecutor(threadFactory);
    final CountDownLatch countDownLatch = new CountDownLatch(1);
    senderFuture = executor.submit(new Runnable() {
      @Override
      public void run() {
        sendEvents(socketAddress, countDownLatch);
      }
    });
    // The finally block in sendEvents counts the latch down as well, so a failed connect releases
    // start instead of leaving it blocked.
    awaitLatch(countDownLatch);
  }

  private InetSocketAddress resolveListenerAddress() {
    final InetAddress address = InetAddress.getLoopbackAddress();
    try {
      final int port = Integer.parseInt(System.getProperty("gradle.enterprise.listener.port"));
      return new InetSocketAddress(address, port);
    } catch (NumberFormatException ex) {
      logger.log("Could not determine test listener port", ex);
      throw ex;
    }
  }

  @SuppressFBWarnings(value = "SECUS", justification = "use of unencrypted socket is intentional")
  private void sendEvents(InetSocketAddress address, CountDownLatch countDownLatch) {
    Socket socket = null;
    ObjectOutputStream outputStream = null;
    try {
      socket = new Socket();
      // The connect attempt gives up after 5000 ms.
      socket.connect(address, 5000);
      countDownLatch.countDown();
      outputStream = new ObjectOutputStream(socket.getOutputStream());
      List<Object> buffer = new ArrayList<Object>();
      while (true) {
        // drainTo does not block, so the loop polls again and again while the queue is empty.
        queue.drainTo(buffer);
        for (Object event : buffer) {
          if (event == POISON_PILL) {
            // Returning runs the finally block, which closes the stream and the socket.
            return;
          }
          outputStream.writeObject(event);
        }
        buffer.clear();
      }
    } catch (IOException ex) {
      // Ends the sender; events still queued are not sent and are discarded.
      logger.log("Could not send event", ex);
      // Clearing the queue frees space, so blocked producers do not wait out the timeout.
      queue.clear();
    } finally {
      closeQuietly(outputStream);
      closeSocketQuietly(socket);
      countDownLatch.countDown();
    }
  }


  public void sendEvent(TestListenerEvent event) {
    synchronized (lock) {
      // Once closed or once the sender has ended, events are logged and dropped rather than queued.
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
      // The marker is queued behind pending events, so events already queued are written before
      // the sender stops.
      enqueue(POISON_PILL);
      // A failure inside the sender is logged, not rethrown, so close still shuts the executor
      // down.
      awaitSender();
      shutdownExecutor();
    }
  }

  private void enqueue(Object event) {
    try {
      if (!queue.offer(event, queueTimeoutSeconds, TimeUnit.SECONDS)) {
        logger.log("Timeout exceeded to queue test event");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the event is not queued.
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
      // Waits at most five seconds for the sender thread to end.
      executor.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  private void closeSocketQuietly(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  private static final class NamedThreadFactory implements ThreadFactory {
    private static final String THREAD_NAME_PREFIX = "build-scan-test-client";
    private final ThreadGroup threadGroup = new ThreadGroup(THREAD_NAME_PREFIX);
    private final String nameSuffix;

    private NamedThreadFactory(String threadSuffix) {
      this.nameSuffix = threadSuffix;
    }

    @Override
    public Thread newThread(Runnable r) {
      // For example, the suffix junit4 gives the thread name build-scan-test-client-junit4.
      return new Thread(threadGroup, r, THREAD_NAME_PREFIX + "-" + nameSuffix);
    }
  }
}
