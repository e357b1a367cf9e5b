/*
 * Drives one remote agent through a session lifecycle: open a session, run test partitions in it,
 * then close it. It does this by sending serialized launcher messages over a WebSocket channel and
 * completing pending futures when the agent's replies arrive. The synchronized lifecycle calls
 * each check and advance a State, store a request object that holds a future, and send a message;
 * handleMessage later routes each inbound message to the stored request, and the callbacks
 * attached to its future perform the next state transition. Termination through complete, fail,
 * cancel or shutdown records a TerminalState, settles whatever request is pending, detaches from
 * the channel and unregisters the executor; from then on every lifecycle call answers from the
 * terminal state. The executor also passes output-file requests and chunks to the close request's
 * output handler, and relays JDWP debugger traffic through a local proxy.
 */
package com.torronix.enterprise.testacceleration.client.executor.remote;

import com.torronix.enterprise.java.concurrent.Futures;
import com.torronix.enterprise.testacceleration.client.api.TestAccelerationException;
import com.torronix.enterprise.testacceleration.client.descriptor.AgentDescriptor;
import com.torronix.enterprise.testacceleration.client.descriptor.TestExecutorDescriptor;
import com.torronix.enterprise.testacceleration.client.executor.ExecutorEventListener;
import com.torronix.enterprise.testacceleration.client.executor.OutputEventListener;
import com.torronix.enterprise.testacceleration.client.executor.SessionCloseRequest;
import com.torronix.enterprise.testacceleration.client.executor.SessionOpenRequest;
import com.torronix.enterprise.testacceleration.client.executor.TestEventDispatcher;
import com.torronix.enterprise.testacceleration.client.executor.TestEventListener;
import com.torronix.enterprise.testacceleration.client.executor.TestExecutionRequest;
import com.torronix.enterprise.testacceleration.client.executor.TestExecutor;
import com.torronix.enterprise.testacceleration.client.executor.TestExecutorProvider;
import com.torronix.enterprise.testacceleration.client.executor.TestPartition;
import com.torronix.enterprise.testacceleration.client.executor.event.AgentShutdownRequested;
import com.torronix.enterprise.testacceleration.client.executor.event.OutputFileReceived;
import com.torronix.enterprise.testacceleration.client.executor.event.OutputFileRequested;
import com.torronix.enterprise.testacceleration.client.executor.event.TestExecutionFailure;
import com.torronix.enterprise.testacceleration.client.executor.event.TestExecutionFinished;
import com.torronix.enterprise.testacceleration.client.executor.event.TestExecutionStarted;
import com.torronix.enterprise.testacceleration.client.output.OutputHandler;
import com.torronix.enterprise.testdistribution.agent.launcher.jdwp.JdwpConnection;
import com.torronix.enterprise.testdistribution.agent.launcher.jdwp.JdwpProxy;
import com.torronix.enterprise.testdistribution.agent.launcher.jdwp.JdwpProxyCallback;
import com.torronix.enterprise.testdistribution.agent.launcher.message.AgentShutdownRequestedMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.CloseSessionMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.ExecuteTestsMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.JdwpPacketMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.JdwpProxyClosedMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.JdwpProxyFailedMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.JvmArguments;
import com.torronix.enterprise.testdistribution.agent.launcher.message.OpenSessionMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.SessionClosedMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.SessionClosingFailedMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.SessionOpenedMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.SessionOpeningFailedMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.message.StartJdwpProxyMessage;
import com.torronix.enterprise.testdistribution.agent.launcher.serialization.MessageSerializer;
import com.torronix.enterprise.testdistribution.broker.protocol.agent.message.AgentMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.agent.message.FileChunkMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.agent.message.LauncherMessage;
import com.torronix.enterprise.testdistribution.broker.protocol.agent.message.OutputFileRequest;
import com.torronix.enterprise.testdistribution.broker.protocol.agent.message.WorkerReadyMessage;
import com.torronix.enterprise.testdistribution.common.binary.Payload;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketChannel;
import com.torronix.enterprise.testdistribution.common.client.websocket.WebSocketMessageListener;
import com.torronix.enterprise.testdistribution.launcher.SessionListener;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.InboundMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.JvmOutputMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.OutboundMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.OutputMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.SerializedFailure;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.SessionId;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestEventMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestExecutionCompletedMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestExecutionFailedMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestFinishedMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestReportMessage;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestStartedMessage;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the caller-facing executor API and the channel listener, so one object holds the
 * pending futures and also the handling of the inbound messages that complete them. Lifecycle
 * methods are synchronized, while inbound handlers run unsynchronized on the channel's thread and
 * read the volatile fields into locals.
 */
public class RemoteTestExecutor implements TestExecutor, WebSocketMessageListener {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteTestExecutor.class);

    /**
     * A typed null passed to sessionOpenCompleted and sessionCloseCompleted to mean that the agent
     * reported success.
     */
    @Nullable
    private static final SerializedFailure NO_FAILURE = null;

    private final TestExecutorDescriptor descriptor;
    /**
     * Holds the same object as executionListener, taken from the constructor's single argument;
     * the two fields only differ in which of its interfaces they expose.
     */
    private final OutputEventListener executor;
    private final ExecutorEventListener executionListener;
    private final WebSocketChannel<AgentMessage> agentChannel;
    private final TestExecutorProvider.Listener providerListener;
    private final RemoteTestExecutorRegistry executorRegistry;
    private final SubscriptionCommunicator subscriptionCommunicator;
    private final SerializedFailure.ThrowableFactory throwableFactory;
    private final RemoteOptionsProvider remoteOptions;
    private final Clock clock;

    /**
     * Set by shutdown() or by an agent shutdown request, and passed to the subscription
     * communicator when terminating; it never changes termination timing on its own.
     */
    private volatile boolean shutdownRequested;
    /**
     * Volatile so getNotEnqueuedReason can read it without the lock; every write goes through the
     * synchronized setState, often from future callbacks on other threads.
     */
    private volatile State state = State.IDLE;
    /**
     * Set by openSession and cleared once closing completes; sessionId() requires it to be
     * non-null while output files are handled.
     */
    @Nullable
    private volatile SessionId sessionId;
    @Nullable
    private volatile SessionListener sessionListener;
    /**
     * Non-null only while the agent's open reply is awaited; the inbound handler treats null as a
     * reply arriving too late and only logs it.
     */
    @Nullable
    private volatile SessionOpenRequest sessionOpenRequest;
    /**
     * Non-null only while a partition is running; test events that arrive while it is null are
     * dropped with a warning.
     */
    @Nullable
    private volatile TestExecutionRequest executionRequest;
    /**
     * Non-null only during closing; its output handler is what receives output-file requests and
     * chunks from the agent.
     */
    @Nullable
    private volatile SessionCloseRequest sessionCloseRequest;
    /**
     * Not volatile because it is only touched inside synchronized methods; once it is set, every
     * lifecycle call returns early from it.
     */
    @Nullable
    private TerminalState terminalState;
    /**
     * Created on the agent's request to start a JDWP proxy, and cleared only after a successful
     * close.
     */
    @Nullable
    private volatile JdwpProxy jdwpProxy;
    /**
     * Completes once the debugger connection is established; agent packets that arrive before then
     * are chained onto it.
     */
    @Nullable
    private volatile CompletableFuture<JdwpConnection> jdwpConnection;

    /**
     * The type bound makes the caller supply one listener that implements both output and executor
     * event interfaces.
     */
    public <T extends OutputEventListener & ExecutorEventListener> RemoteTestExecutor(
        AgentDescriptor agentDescriptor,
        WebSocketChannel<AgentMessage> agentChannel,
        RemoteOptionsProvider remoteOptionsProvider,
        Clock clock,
        T executorListener,
        TestExecutorProvider.Listener providerListener,
        RemoteTestExecutorRegistry executorRegistry,
        SubscriptionCommunicator subscriptionCommunicator,
        SerializedFailure.ThrowableFactory throwableFactory
    ) {
        this.descriptor = TestExecutorDescriptor.from(agentDescriptor);
        this.agentChannel = agentChannel;
        this.remoteOptions = remoteOptionsProvider;
        this.clock = clock;

        this.executor = executorListener;
        this.executionListener = executorListener;

        this.providerListener = providerListener;

        this.executorRegistry = executorRegistry;
        this.subscriptionCommunicator = subscriptionCommunicator;
        this.throwableFactory = throwableFactory;

        // Registering here means agent messages can arrive as soon as construction finishes,
        // before any lifecycle call, until terminate removes the listener.
        this.agentChannel.addListener(this);
    }

    UUID getExecutorId() {
        return descriptor.getId();
    }

    /**
     * Returns empty only in IDLE. In any other state, for example SESSION_AVAILABLE, it returns a
     * message naming both that state and IDLE. The state is read once so the check and the message
     * agree.
     */
    public Optional<String> getNotEnqueuedReason() {
        State currentState = this.state;
        if (currentState != State.IDLE) {
            return Optional.of(String.format(
                "Remote test executor %s is not eligible for being enqueued as its state is %s (but not %s).",
                descriptor.getName(), currentState.name(), State.IDLE.name()
            ));
        }
        return Optional.empty();
    }

    @Override
    public TestExecutorDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * After termination it returns the terminal result instead of checking the state. Otherwise it
     * requires IDLE, or checkState throws RejectedExecutionException.
     */
    @Override
    public synchronized CompletableFuture<Boolean> openSession(SessionId sessionId, SessionListener listener) {
        if (terminalState != null) {
            return terminalState.sessionOpeningResult();
        }
        checkState(State.IDLE);
        setState(State.WAITING_FOR_SESSION_OPENING);

        this.sessionId = sessionId;

        this.sessionListener = listener;
        SessionOpenRequest sessionOpen = SessionOpenRequest.create(sessionId, listener);
        // The request is stored before the message is sent, so a reply handled on the channel
        // thread always finds it.
        this.sessionOpenRequest = sessionOpen;

        sendToAgent(OpenSessionMessage.create(sessionId, remoteOptions.getSessionOptions(), remoteOptions.getLaunchOptions()));
        // The caller receives the dependent stage, so by the time its callbacks run the state has
        // already moved on.
        return sessionOpen.getResult()
            .whenComplete((isAvailable, e) -> {
                // Runs on any completion. true leads to SESSION_AVAILABLE, and false (as
                // CompletedTerminal supplies) or an exceptional completion leads to
                // SESSION_OPENING_FAILED. An exceptional completion still reaches the caller.
                sessionOpenRequest = null;
                setState(e == null && isAvailable ? State.SESSION_AVAILABLE : State.SESSION_OPENING_FAILED);
            });
    }

    /**
     * Requires SESSION_AVAILABLE unless the executor has terminated. Only one partition can run at
     * a time, because the state leaves SESSION_AVAILABLE until the result arrives.
     */
    @Override
    public synchronized CompletableFuture<TestExecutor.Result> executeTests(
        SessionId sessionId,
        TestPartition partition,
        TestEventListener listener
    ) {
        if (terminalState != null) {
            return terminalState.testExecutionResult();
        }
        checkState(State.SESSION_AVAILABLE);
        setState(State.WAITING_FOR_TEST_EXECUTION);

        TestExecutionRequest request = TestExecutionRequest.create(sessionId, partition, descriptor, listener);
        this.executionRequest = request;

        // The started event is dispatched with the current clock instant and the partition's test
        // ids before the agent is asked to run anything, so listeners see the start before any
        // test event.
        request.getDispatcher().onExecutionStarted(
            TestExecutionStarted.create(
                partition.getId(),
                partition.getName(),
                clock.instant(),
                partition.getRequest().getTestPlan().getTestIds(),
                partition.getInfo(),
                partition.getMetadata()
            )
        );

        // The request is already stored, so test events and the completion message coming back
        // from the agent can find its dispatcher.
        sendToAgent(ExecuteTestsMessage.create(partition.getId(), partition.getRequest()));

        // The finished event, the cleared request and the state change happen in this stage. An
        // ERROR outcome leads to TEST_EXECUTION_FAILED, which closeSession accepts but
        // executeTests does not; any other status returns to SESSION_AVAILABLE so another
        // partition can run.
        return request.getResult()
            .thenCompose(result -> {
                request.getDispatcher().onExecutionFinished(result);
                executionRequest = null;
                setState(
                    result.getOutcome().getStatus() == TestExecutionFinished.Outcome.Status.ERROR
                        ? State.TEST_EXECUTION_FAILED
                        : State.SESSION_AVAILABLE
                );
                return TestExecutor.Result.from(result);
            });
    }

    /**
     * Unless the executor has terminated, it accepts the session-available state and the three
     * failure states, so a failed open, a failed run or an earlier failed close can still be
     * closed.
     */
    @Override
    public synchronized CompletableFuture<Boolean> closeSession(OutputHandler outputHandler) {
        if (terminalState != null) {
            return terminalState.sessionClosingResult();
        }
        // support gracefully closing a session that could not be open due to an exception
        checkStates(State.SESSION_AVAILABLE, State.SESSION_OPENING_FAILED, State.TEST_EXECUTION_FAILED, State.SESSION_CLOSING_FAILED);
        setState(State.WAITING_FOR_SESSION_CLOSING);

        SessionCloseRequest closeRequest = SessionCloseRequest.create(outputHandler);
        // Stored before the close message is sent, because the agent sends output-file requests
        // and chunks during closing and those handlers only act while this request is set.
        sessionCloseRequest = closeRequest;
        sendToAgent(CloseSessionMessage.create());

        return closeRequest.getResult()
            .whenComplete((v, e) -> {
                // Cleanup happens on any completion; only true returns to IDLE. false or an
                // exception leaves SESSION_CLOSING_FAILED, from which closeSession may be called again.
                closeJdwpProxy();
                sessionId = null;
                sessionListener = null;
                sessionCloseRequest = null;
                setState(e == null && v ? State.IDLE : State.SESSION_CLOSING_FAILED);
            });
    }

    /**
     * Clearing both fields only after a successful close keeps them set when close throws; the
     * failure then goes to the provider listener instead of propagating. With no proxy it does
     * nothing.
     */
    private void closeJdwpProxy() {
        JdwpProxy proxy = this.jdwpProxy;
        if (proxy != null) {
            try {
                proxy.close();
                this.jdwpProxy = null;
                jdwpConnection = null;
            } catch (Exception e) {
                reportFailure(new TestAccelerationException("Failed to close JDWP proxy", e));
            }
        }
    }

    /**
     * Ends the executor with the completed terminal state: pending futures resolve with false or
     * an incomplete result.
     */
    synchronized void complete() {
        terminate(TerminalState.completed());
    }

    /**
     * Ends the executor with a failed terminal state carrying the given error to any pending
     * future and to later calls.
     */
    synchronized void fail(Throwable error) {
        terminate(TerminalState.failed(error));
    }

    /**
     * The returned Termination waits on the unsubscription that terminate started through
     * notifyTerminated, which the cancelled state always performs.
     */
    @Override
    public synchronized TestExecutor.Termination cancel() {
        terminate(TerminalState.cancelled());
        return subscriptionCommunicator::awaitUnsubscription;
    }

    @Override
    public synchronized TestExecutor.Termination shutdown() {
        // Set before cancel so the unsubscription started inside terminate receives true.
        shutdownRequested = true;
        return cancel();
    }

    /**
     * Same effect as complete().
     */
    synchronized void finish() {
        terminate(TerminalState.completed());
    }

    @Override
    public boolean isShutdownRequested() {
        return this.shutdownRequested;
    }

    /**
     * The field keeps only the first terminal state, but inside this method terminalState names
     * the parameter. The pending future and the notification therefore use the state passed in
     * this call. Each call closes the proxy, removes the listener and unregisters again.
     */
    private synchronized void terminate(TerminalState terminalState) {
        // only the first terminal state is remembered
        if (this.terminalState == null) {
            this.terminalState = terminalState;
        }

        closeJdwpProxy();
        agentChannel.removeListener(this);

        // The state itself is not changed here; only the WAITING states hold a pending future. For
        // example, cancelling during WAITING_FOR_TEST_EXECUTION completes that result with a
        // cancelled outcome. executeTests' stage then dispatches the finished event and sets the
        // state.
        switch (state) {
            case WAITING_FOR_SESSION_OPENING:
                SessionOpenRequest sessionOpen = sessionOpenRequest;
                if (sessionOpen != null) {
                    terminalState.completeSessionOpening(sessionOpen.getResult());
                }
                break;

            case WAITING_FOR_TEST_EXECUTION:
                TestExecutionRequest request = this.executionRequest;
                if (request != null) {
                    terminalState.completeTestExecution(request.getResult(), this.clock);
                }
                break;

            case WAITING_FOR_SESSION_CLOSING:
                SessionCloseRequest closeRequest = sessionCloseRequest;
                if (closeRequest != null) {
                    terminalState.completeSessionClosing(closeRequest.getResult());
                }
                break;

            default:
                // Nothing to cancel
                break;
        }

        // Unregistering happens on every termination path, whatever the state was.
        executorRegistry.unregister(getExecutorId());
        terminalState.notifyTerminated(subscriptionCommunicator, descriptor, shutdownRequested);
    }

    /**
     * Serializes through the shared MessageSerializer and wraps the bytes in a Payload inside a
     * LauncherMessage, the only envelope used for outbound traffic.
     */
    private void sendToAgent(OutboundMessage message) {
        agentChannel.send(LauncherMessage.of(Payload.of(MessageSerializer.getInstance().serialize(message))));
    }

    /**
     * Dispatches on the message type. An AgentMessage of any other type falls through and is
     * ignored. A launcher payload is deserialized and cast to InboundMessage before its own
     * dispatch.
     */
    public void handleMessage(AgentMessage message) {
        if (message instanceof LauncherMessage) {
            handleLauncherMessage(
                (InboundMessage) MessageSerializer.getInstance().deserialize(((LauncherMessage) message).getPayload().getData())
            );
        } else if (message instanceof OutputFileRequest) {
            handleOutputRequest((OutputFileRequest) message);
        } else if (message instanceof FileChunkMessage) {
            handleFileChunk((FileChunkMessage) message);
        } else if (message instanceof WorkerReadyMessage) {
            // Extra logging only happens when the system property is set; readiness is reported to
            // the provider listener either way.
            if (System.getProperty("develocity.internal.testdistribution.logWorkerReadyMessage") != null) {
                LOG.warn("{} Build received WorkerReadyMessage for {}", Instant.now(), descriptor);
            }
            providerListener.onExecutorReady(this);
        }
    }

    /**
     * Handles the agent's request for an output file while the session closes; the handler reads a
     * path on the build agent.
     */
    @SuppressFBWarnings(
        value = {"SECPTI"},
        justification = "Reading path that we created on the build agent is intentional"
    )
    private void handleOutputRequest(OutputFileRequest command) {
        // Read once into a local because closing can complete on another thread; outside closing
        // the request is only logged.
        SessionCloseRequest closeRequest = sessionCloseRequest;
        if (closeRequest != null) {
            OutputHandler.Result result = closeRequest.getOutputHandler().handleRequest(command, sessionId());
            // A null result means the handler produced no file, so no event is emitted.
            if (result != null) {
                executor.onOutputEvent(descriptor, OutputFileRequested.create(
                    clock.instant(),
                    result.getFile(),
                    command.getPath()
                ));
            }
        } else {
            LOG.warn("Could not process output file request because session is already completed: {}", command);
        }
    }

    /**
     * Feeds every chunk to the close request's handler but emits an event only for the last one.
     * With three chunks, for example, a single OutputFileReceived carrying the handler's file,
     * size and digest follows the third.
     */
    private void handleFileChunk(FileChunkMessage fileChunkMessage) {
        SessionCloseRequest closeRequest = sessionCloseRequest;
        if (closeRequest != null) {
            OutputHandler.Result result = closeRequest.getOutputHandler().handleChunk(fileChunkMessage, sessionId());
            if (result != null && fileChunkMessage.isLast()) {
                executor.onOutputEvent(descriptor, OutputFileReceived.create(
                    clock.instant(),
                    result.getFile(),
                    result.getSize(),
                    result.getDigest()
                ));
            }
        } else {
            LOG.warn("Could not process output file because session is already completed: {}", fileChunkMessage);
        }
    }

    /**
     * Runs on the channel thread and relies on the volatile request fields. An inbound type not
     * listed here throws IllegalArgumentException out of handleMessage.
     */
    private void handleLauncherMessage(InboundMessage message) {
        if (message instanceof TestExecutionCompletedMessage) {
            handleExecutionCompleted((TestExecutionCompletedMessage) message);
        } else if (message instanceof TestExecutionFailedMessage) {
            handleExecutionFailed((TestExecutionFailedMessage) message);
        } else if (message instanceof TestStartedMessage) {
            forwardRequest((TestStartedMessage) message);
        } else if (message instanceof TestFinishedMessage) {
            forwardRequest((TestFinishedMessage) message);
        } else if (message instanceof TestReportMessage) {
            forwardRequest((TestReportMessage) message);
        } else if (message instanceof JvmOutputMessage) {
            reportJvmOutput((JvmOutputMessage) message);
        } else if (message instanceof SessionOpenedMessage) {
            sessionOpenCompleted(NO_FAILURE);
        } else if (message instanceof SessionOpeningFailedMessage) {
            sessionOpenCompleted(((SessionOpeningFailedMessage) message).getFailure());
        } else if (message instanceof SessionClosedMessage) {
            sessionCloseCompleted(NO_FAILURE);
        } else if (message instanceof SessionClosingFailedMessage) {
            sessionCloseCompleted(((SessionClosingFailedMessage) message).getFailure());
        } else if (message instanceof AgentShutdownRequestedMessage) {
            // Only records the request and notifies the executor listener; the flag is read later
            // when terminating.
            shutdownRequested = true;
            executionListener.onExecutorEvent(
                AgentShutdownRequested.create(
                    clock.instant(),
                    descriptor,
                    ((AgentShutdownRequestedMessage) message).getReason()
                )
            );
        } else if (message instanceof StartJdwpProxyMessage) {
            startJdwpProxy();
        } else if (message instanceof JdwpPacketMessage) {
            forwardJdwpPacket((JdwpPacketMessage) message);
        } else if (message instanceof JdwpProxyClosedMessage) {
            closeJdwpProxy();
        } else if (message instanceof JdwpProxyFailedMessage) {
            handleRemoteDebugError((JdwpProxyFailedMessage) message);
        } else {
            throw new IllegalArgumentException("Unknown message " + message);
        }
    }

    /**
     * Requires the launch options' JVM arguments to carry a JDWP argument, otherwise it throws
     * IllegalStateException. The callback sends packets from the local debugger to the agent,
     * tells the agent when the proxy closes, and reports failures.
     */
    private void startJdwpProxy() {
        JvmArguments.JdwpArg jdwpArg = remoteOptions.getLaunchOptions().getJvmArgs().getJdwpArg()
            .orElseThrow(IllegalStateException::new);
        JdwpProxyCallback callback = new JdwpProxyCallback() {
            @Override
            public void onPacket(JdwpPacketMessage message) {
                sendToAgent(message);
            }

            @Override
            public void onClosed() {
                sendToAgent(JdwpProxyClosedMessage.create());
            }

            @Override
            public void onFailure(Throwable t) {
                reportFailure(t);
            }
        };

        JdwpProxy proxy = new JdwpProxy(
            jdwpArg.toSocketAddress(),
            jdwpArg.getTimeout(),
            callback
        );
        // Stored before connecting so closeJdwpProxy can close it even while the connection is
        // still in progress.
        this.jdwpProxy = proxy;

        CompletableFuture<JdwpConnection> future = connectJdwp(proxy, jdwpArg);
        jdwpConnection = future;
        // Only a failure reaches the provider listener, because reportFailure ignores the null
        // error of a successful connection.
        future.whenComplete((connection, e) -> {
            reportFailure(e);
        });
    }

    /**
     * Converts the agent's serialized failure with the throwable factory and reports it, wrapped,
     * to the provider listener.
     */
    private void handleRemoteDebugError(JdwpProxyFailedMessage message) {
        reportFailure(
            new TestAccelerationException(
                "Error during remote debugging",
                message.getFailure().convert(throwableFactory)
            )
        );
    }

    /**
     * In server mode the proxy listens locally and waits for a debugger to attach. In client mode
     * it attaches out to the debugger. Either way a failure is rethrown as a
     * TestAccelerationException that names the JDWP address.
     */
    private CompletableFuture<JdwpConnection> connectJdwp(
        JdwpProxy jdwpProxy,
        JvmArguments.JdwpArg jdwpArg
    ) {
        if (jdwpArg.isServer()) {
            return jdwpProxy.listen()
                .thenCompose(waitingForAttach -> {
                    // Unless quiet is set, a listening line with transport and address goes to the
                    // agent as a standard-output JVM message.
                    if (!jdwpArg.isQuiet()) {
                        sendToAgent(
                            JvmOutputMessage.create(
                                OutputMessage.Stream.STD_OUT,
                                String.format("Listening for transport %s at address: %s%n", jdwpArg.getTransport(), jdwpArg.getAddress()))
                        );
                    }
                    return waitingForAttach.awaitAttach();
                })
                .handle((connection, e) -> {
                    if (e != null) {
                        throw new TestAccelerationException(
                            "Failed to listen for debugger at address: " + jdwpArg.getAddress(),
                            e
                        );
                    }
                    return connection;
                });
        } else {
            return jdwpProxy.attach()
                .handle((connection, e) -> {
                    if (e != null) {
                        throw new TestAccelerationException("Failed to attach to debugger at address: " + jdwpArg.getAddress(), e);
                    }
                    return connection;
                });
        }
    }

    /**
     * With no connection future it reports a failure. With a finished one it sends at once; join
     * rethrows a failed connection as a CompletionException. Otherwise it chains the send to run
     * once the connection completes.
     */
    private void forwardJdwpPacket(JdwpPacketMessage message) {
        CompletableFuture<JdwpConnection> connection = jdwpConnection;
        if (connection == null) {
            reportFailure(new TestAccelerationException("Received JDWP proxy message but no connection was initiated"));
        } else if (connection.isDone()) {
            connection.join().sendJdwpPacket(message);
        } else {
            connection.thenAccept(jdwpConnection -> jdwpConnection.sendJdwpPacket(message)); // connection still in progress
        }
    }

    /**
     * A failure completes the open future exceptionally with a TestExecutionFailure, so
     * openSession's callback moves the state to SESSION_OPENING_FAILED; success completes it with
     * true and the state becomes SESSION_AVAILABLE. A reply with no pending request is only
     * logged.
     */
    private void sessionOpenCompleted(@Nullable SerializedFailure failure) {
        SessionOpenRequest sessionOpen = this.sessionOpenRequest;
        if (sessionOpen != null) {
            if (failure != null) {
                LOG.warn("Could not open session on agent: {}", failure);
                sessionOpen.getResult().completeExceptionally(
                    TestExecutionFailure.create(
                        descriptor,
                        failure,
                        throwableFactory
                    )
                );
            } else {
                sessionOpen.getResult().complete(true);
            }
        } else {
            LOG.warn("Could not complete session-open request because it was already completed");
        }
    }

    /**
     * Builds a completed result from the agent's pass flag, retry count, failed retryable tests
     * and retry selectors, stamped with the current clock instant.
     */
    private void handleExecutionCompleted(TestExecutionCompletedMessage message) {
        TestExecutionRequest request = this.executionRequest;
        if (request != null) {
            TestExecutionFinished result = TestExecutionFinished.completed(
                clock.instant(),
                message.isPassed(),
                message.getRetries(),
                message.getFailedRetryableTests(),
                message.getRetrySelectors()
            );
            request.getResult().complete(result);
        } else {
            LOG.warn("Could not complete execution because it was already completed: {}", message);
        }
    }

    /**
     * The future is completed normally even for a failure, so executeTests' stage still runs and
     * classifies the outcome. The recoverable flag decides between a recoverable-failure result
     * and a plain failed result.
     */
    private void handleExecutionFailed(TestExecutionFailedMessage message) {
        TestExecutionRequest request = this.executionRequest;
        if (request != null) {
            TestExecutionFailure failure = TestExecutionFailure.create(
                descriptor,
                message.getFailure(),
                throwableFactory
            );
            TestExecutionFinished result = message.isRecoverableFailure()
                ? TestExecutionFinished.recoverableFailure(clock.instant(), failure)
                : TestExecutionFinished.failed(clock.instant(), (Throwable) failure);
            request.getResult().complete(result);
        } else {
            LOG.warn("Could not complete execution because it was already completed: {}", message);
        }
    }

    /**
     * JVM output is forwarded only while a session listener is set, from openSession until closing
     * completes.
     */
    private void reportJvmOutput(JvmOutputMessage event) {
        SessionListener listener = this.sessionListener;
        if (listener != null) {
            listener.onJvmOutput(event);
        } else {
            LOG.warn("Cannot report JVM output: {}", event);
        }
    }

    /**
     * Accepts null so it can be passed the error argument of a whenComplete callback directly.
     */
    private void reportFailure(@Nullable Throwable failure) {
        if (failure != null) {
            providerListener.onFailure(failure);
        }
    }

    /**
     * Each overload passes a lambda that calls the matching dispatcher method with the event.
     */
    private void forwardRequest(TestStartedMessage event) {
        forwardRequest(event, listener -> listener.onTestStarted(event));
    }

    private void forwardRequest(TestReportMessage event) {
        forwardRequest(event, listener -> listener.onTestReport(event));
    }

    private void forwardRequest(TestFinishedMessage event) {
        forwardRequest(event, listener -> listener.onTestFinished(event));
    }

    /**
     * The event itself is only used for the warning; events that arrive outside a running
     * execution are dropped.
     */
    private <T extends TestEventMessage> void forwardRequest(T event, Consumer<TestEventDispatcher> whenRequestAvailable) {
        TestExecutionRequest request = this.executionRequest;
        if (request != null) {
            whenRequestAvailable.accept(request.getDispatcher());
        } else {
            LOG.warn("Cannot report because test execution is not running: {}", event);
        }
    }

    /**
     * A failure completes the close future exceptionally, so closeSession's callback moves to
     * SESSION_CLOSING_FAILED, from which closing may be retried; success completes it with true
     * and returns to IDLE.
     */
    private void sessionCloseCompleted(@Nullable SerializedFailure failure) {
        SessionCloseRequest closeRequest = this.sessionCloseRequest;
        if (closeRequest != null) {
            if (failure != null) {
                LOG.warn("Could not close session on agent: {}", failure);
                closeRequest.getResult().completeExceptionally(TestExecutionFailure.create(
                    descriptor,
                    failure,
                    throwableFactory
                ));
            } else {
                closeRequest.getResult().complete(true);
            }
        } else {
            LOG.warn("Could not complete session-close request because it was already completed");
        }
    }

    /**
     * Throws NullPointerException when no session is set.
     */
    private SessionId sessionId() {
        return Objects.requireNonNull(sessionId);
    }

    private synchronized void checkState(State expectedState) {
        checkStates(expectedState);
    }

    /**
     * Copies the varargs into a list to use contains. A mismatch is logged at debug and thrown as
     * RejectedExecutionException, for example "Unexpected state: current=IDLE,
     * expected=[SESSION_AVAILABLE]".
     */
    private synchronized void checkStates(State... expectedStates) {
        List<State> expectedStates_ = Arrays.stream(expectedStates).collect(Collectors.toList());
        if (!expectedStates_.contains(state)) {
            String message = String.format(
                "Unexpected state: current=%s, expected=[%s]",
                state,
                expectedStates_.stream().map(State::name).collect(Collectors.joining(", "))
            );
            LOG.debug(message);
            throw new RejectedExecutionException(message);
        }
    }

    /**
     * Logs only actual changes; setting the current state again does nothing.
     */
    private synchronized void setState(State newState) {
        if (newState != state) {
            LOG.debug("Transitioning from {} to {}", state, newState);
            state = newState;
        }
    }

    /**
     * Entry point from the channel; the cast assumes every message on this channel is an
     * AgentMessage.
     */
    @Override
    public void onIncomingMessage(Object message) {
        handleMessage((AgentMessage) message);
    }

    /**
     * Each WAITING state holds one pending request. Opening moves IDLE to SESSION_AVAILABLE or
     * SESSION_OPENING_FAILED, running returns to SESSION_AVAILABLE or goes to
     * TEST_EXECUTION_FAILED, and closing returns to IDLE or goes to SESSION_CLOSING_FAILED.
     */
    enum State {
        IDLE,
        WAITING_FOR_SESSION_OPENING,
        SESSION_AVAILABLE,
        SESSION_OPENING_FAILED,
        WAITING_FOR_TEST_EXECUTION,
        TEST_EXECUTION_FAILED,
        WAITING_FOR_SESSION_CLOSING,
        SESSION_CLOSING_FAILED
    }

    /**
     * Serves two roles: settling the request pending at termination, and answering every lifecycle
     * call made after it.
     */
    private static abstract class TerminalState {
        static TerminalState cancelled() {
            return CancelledTerminal.INSTANCE;
        }

        static TerminalState completed() {
            return CompletedTerminal.INSTANCE;
        }

        static TerminalState failed(Throwable failure) {
            return new FailedTerminal(failure);
        }

        /**
         * By default, termination unsubscribes the executor and passes along whether a shutdown
         * was requested.
         */
        void notifyTerminated(SubscriptionCommunicator subscriptionCommunicator, TestExecutorDescriptor executorDescriptor, boolean shutdownRequested) {
            subscriptionCommunicator.unsubscribe(executorDescriptor, shutdownRequested);
        }

        abstract void completeSessionOpening(CompletableFuture<Boolean> sessionOpenResult);

        abstract void completeTestExecution(CompletableFuture<TestExecutionFinished> testExecutionResult, Clock clock);

        abstract void completeSessionClosing(CompletableFuture<Boolean> closeSessionResult);

        abstract CompletableFuture<Boolean> sessionOpeningResult();

        abstract CompletableFuture<TestExecutor.Result> testExecutionResult();

        abstract CompletableFuture<Boolean> sessionClosingResult();

        /**
         * Pending open and close futures resolve to false and a running execution resolves as
         * incomplete; later calls get already-completed futures with the same values.
         */
        private static final class CompletedTerminal extends TerminalState {
            static final TerminalState INSTANCE = new CompletedTerminal();

            private CompletedTerminal() {
            }

            /**
             * Completion sends no unsubscription.
             */
            @Override
            void notifyTerminated(SubscriptionCommunicator subscriptionCommunicator, TestExecutorDescriptor executorDescriptor, boolean shutdownRequested) {
                // nop
            }

            @Override
            void completeSessionOpening(CompletableFuture<Boolean> sessionOpenResult) {
                sessionOpenResult.complete(false);
            }

            @Override
            void completeTestExecution(CompletableFuture<TestExecutionFinished> testExecutionResult, Clock clock) {
                testExecutionResult.complete(TestExecutionFinished.incomplete(clock.instant()));
            }

            @Override
            void completeSessionClosing(CompletableFuture<Boolean> closeSessionResult) {
                closeSessionResult.complete(false);
            }

            @Override
            CompletableFuture<Boolean> sessionOpeningResult() {
                return CompletableFuture.completedFuture(false);
            }

            @Override
            CompletableFuture<TestExecutor.Result> testExecutionResult() {
                return CompletableFuture.completedFuture(TestExecutor.Result.INCOMPLETE);
            }

            @Override
            CompletableFuture<Boolean> sessionClosingResult() {
                return CompletableFuture.completedFuture(false);
            }
        }

        /**
         * Pending open and close futures are cancelled and a running execution completes with a
         * cancelled outcome; later lifecycle calls throw instead of returning a future.
         */
        private static final class CancelledTerminal extends TerminalState {
            static final TerminalState INSTANCE = new CancelledTerminal();

            private CancelledTerminal() {
            }

            @Override
            void completeSessionOpening(CompletableFuture<Boolean> sessionOpenResult) {
                // The cancellation reaches callers as a CancellationException; the state update
                // in openSession still runs.
                sessionOpenResult.cancel(true);
            }

            @Override
            void completeTestExecution(CompletableFuture<TestExecutionFinished> testExecutionResult, Clock clock) {
                testExecutionResult.complete(TestExecutionFinished.cancelled(clock.instant()));
            }

            @Override
            void completeSessionClosing(CompletableFuture<Boolean> closeSessionResult) {
                // closeSession's callback sees the cancellation as an exception, so it still
                // cleans up and leaves SESSION_CLOSING_FAILED.
                closeSessionResult.cancel(true);
            }

            @Override
            CompletableFuture<Boolean> sessionOpeningResult() {
                // Thrown directly from openSession, executeTests or closeSession, before any state
                // check.
                throw new RejectedExecutionException();
            }

            @Override
            CompletableFuture<TestExecutor.Result> testExecutionResult() {
                throw new RejectedExecutionException();
            }

            @Override
            CompletableFuture<Boolean> sessionClosingResult() {
                throw new RejectedExecutionException();
            }
        }

        /**
         * Carries one error: the open and close futures complete exceptionally with it, while a
         * running execution completes normally with a failed outcome that wraps it.
         */
        private static final class FailedTerminal extends TerminalState {
            private final Throwable error;

            FailedTerminal(Throwable error) {
                this.error = error;
            }

            @Override
            void completeSessionOpening(CompletableFuture<Boolean> sessionOpenResult) {
                sessionOpenResult.completeExceptionally(error);
            }

            @Override
            void completeTestExecution(CompletableFuture<TestExecutionFinished> testExecutionResult, Clock clock) {
                testExecutionResult.complete(TestExecutionFinished.failed(clock.instant(), error));
            }

            @Override
            void completeSessionClosing(CompletableFuture<Boolean> closeSessionResult) {
                closeSessionResult.completeExceptionally(error);
            }

            @Override
            CompletableFuture<Boolean> sessionOpeningResult() {
                // Later calls receive an already-failed future carrying the same error rather than
                // an exception thrown at the call.
                return Futures.failed(error);
            }

            @Override
            CompletableFuture<TestExecutor.Result> testExecutionResult() {
                return Futures.failed(error);
            }

            @Override
            CompletableFuture<Boolean> sessionClosingResult() {
                return Futures.failed(error);
            }
        }
    }
}
