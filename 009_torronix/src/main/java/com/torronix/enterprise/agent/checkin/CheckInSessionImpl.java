/*
 * Runs a single check-in in the background and lets callers wait for its result within a time
 * limit. start stores the service once and launches a BackgroundInitializer whose initialize calls
 * that service. getResult waits on the initializer's future and turns wait failures into
 * CheckInException. The stored service is the shared state: its presence means the session has
 * started, and it is set before the background task reads it.
 */
package com.torronix.enterprise.agent.checkin;

import com.torronix.enterprise.agent.accesskey.AccessKeyRegistry;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.concurrent.BackgroundInitializer;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.concurrent.ConcurrentException;
import com.torronix.maven.extension.internal.dep.org.apache.commons.lang3.concurrent.ConcurrentUtils;
import com.torronix.scan.agent.remote.http.DevelocityServerAddress;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class CheckInSessionImpl implements CheckInSession {

    private final AtomicReference<CheckInService> checkInAction = new AtomicReference<>();
    private final int resultTimeoutSeconds;
    private final AccessKeyRegistry accessKeys;
    private final BackgroundInitializer<CheckInResult> resultInitializer;

    public CheckInSessionImpl(AccessKeyRegistry accessKeys) {
        // Each getResult call waits up to 90 seconds.
        this(90, accessKeys);
    }

    CheckInSessionImpl(int resultTimeoutSeconds, AccessKeyRegistry accessKeys) {
        this.resultTimeoutSeconds = resultTimeoutSeconds;
        this.accessKeys = accessKeys;
        this.resultInitializer = new BackgroundInitializer<CheckInResult>() {
            @Override
            protected CheckInResult initialize() {
                // Only invoked after start(), which sets the check-in action first
                return checkIn();
            }

            @Override
            public CheckInResult get() throws ConcurrentException {
                return awaitResult();
            }

            protected CheckInResult checkIn() {
                return checkInAction.get().checkIn(accessKeys);
            }

            public CheckInResult awaitResult() throws ConcurrentException {
                try {
                    return getFuture().get(resultTimeoutSeconds, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    // Rethrows unchecked causes and errors unchanged and wraps checked ones in
                    // ConcurrentException; only a missing cause reaches the next line.
                    ConcurrentUtils.handleCause(e);
                    throw new ConcurrentException(e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                    throw new ConcurrentException(e);
                } catch (TimeoutException e) {
                    throw new ConcurrentException(e);
                }
            }
        };
    }

    @Override
    public boolean isStarted() {
        return checkInAction.get() != null;
    }

    @Override
    public boolean start(CheckInService checkInAction) {
        // Only the first caller's service is kept; later calls return false and never start a
        // second task.
        if (this.checkInAction.compareAndSet(null, checkInAction)) {
            return resultInitializer.start();
        } else {
            return false;
        }
    }

    @Override
    public CheckInResult getResult() throws CheckInException {
        Preconditions.checkNotNull(checkInAction.get(), () -> "Must first initiate check-in before attempting to get the check-in result.");

        try {
            return resultInitializer.get();
        } catch (ConcurrentException e) {
            DevelocityServerAddress serverAddress = checkInAction.get().getServerAddress();
            throw new CheckInException(serverAddress, e.getCause());
        }
    }

}
