/*
 * Receives test listener events for one goal execution, converts them into build scan events and
 * hands them to event sinks. Each event's timestamp is taken on the calling thread, then the work
 * runs as a task on the worker, where a GoalTestRecorder is created on first use with the
 * execution id looked up for this goal. The recorder turns start and finish events into tracked
 * test ids, buffers console output per test until that test finishes, and stores exception data
 * through the exception capture service. Tracking failures are logged and recorded in the shared
 * set of disabled reasons instead of being thrown.
 */
package com.torronix.maven.scan.extension.internal.capture.q;

import com.torronix.annotations.Nullable;
import com.torronix.maven.common.execution.ExecutionContext;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Strings;
import com.torronix.maven.scan.extension.internal.capture.context.ServiceLocator;
import com.torronix.maven.scan.extension.internal.capture.exception.ExceptionCapture;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdLookup;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionIdStore;
import com.torronix.maven.scan.extension.internal.capture.mojo.MojoExecutionKey;
import com.torronix.maven.scan.extension.test.event.NoTestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestGoalListenerEvent;
import com.torronix.maven.scan.extension.test.event.TestOutputEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestExceptionData;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.maven.scan.extension.test.event.testselection.NotSelectedTestDurationEstimateEvent;
import com.torronix.maven.scan.extension.test.event.testselection.NotSelectedTestEvent;
import com.torronix.maven.scan.extension.test.event.testselection.TestSelectionFinishedEvent;
import com.torronix.maven.scan.extension.test.event.testselection.TestSelectionStartedEvent;
import com.torronix.scan.eventmodel.maven.MvnTestFinished_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestOutput_1_0;
import com.torronix.scan.eventmodel.maven.MvnTestStarted_1_1;
import com.torronix.scan.eventmodel.maven.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTestDurationEstimate_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnNotSelectedTest_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFailureType_1;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionFinished_1_0;
import com.torronix.scan.eventmodel.maven.pts.MvnTestSelectionStarted_1_0;
import com.torronix.scan.eventmodel.maven.test.MvnTestExecutionOutcome_1;
import com.torronix.scan.plugin.internal.capture.test.BufferedEvent;
import com.torronix.scan.plugin.internal.capture.test.TestExecutionTracker;
import com.torronix.scan.plugin.internal.concurrent.Worker;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.StartTimestamp;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Used through accept as a raw Consumer, so any object passed in must be a TestGoalListenerEvent
 * or the cast there fails.
 */
final class TestEventForwarder implements Consumer {
  private final BuildLogger logger;
  private final Worker worker;
  private final EventClock eventClock;
  private final EventSink eventSink;
  private final ServiceLocator captureContext;
  private final MojoExecutionIdStore mojoExecutionIdStore;
  private final Set<TestCapture.DisabledReason> testCaptureDisabledReasons;
  /**
   * Only ever keyed by mojoExecutionKey, so it holds at most one recorder; it is read and written
   * only inside worker tasks.
   */
  private final Map<MojoExecutionKey, GoalTestRecorder> testMojoExecutions = new HashMap<>();
  private final MojoExecutionKey mojoExecutionKey;
  private final EventSink outputEventSink;

  TestEventForwarder(BuildLogger logger, Worker worker, EventClock eventClock, EventSink eventSink,
                     ServiceLocator captureContext, MojoExecutionIdStore mojoExecutionIdStore,
                     Set<TestCapture.DisabledReason> testCaptureDisabledReasons,
                     ExecutionContext goalExecution, EventSink outputEventSink) {
    this.logger = logger;
    this.worker = worker;
    this.eventClock = eventClock;
    this.eventSink = eventSink;
    this.captureContext = captureContext;
    this.mojoExecutionIdStore = mojoExecutionIdStore;
    this.testCaptureDisabledReasons = testCaptureDisabledReasons;
    this.mojoExecutionKey = MojoExecutionKey.of(goalExecution);
    this.outputEventSink = outputEventSink;
  }

  public void handleEvent(TestGoalListenerEvent event) {
    // Converted before submitting, so the timestamp comes from the event's own time rather than
    // from when the worker runs the task.
    StartTimestamp timestamp = timestampOf(event.eventTime);
    worker.submit(() -> {
      // Created lazily so the execution id lookup happens on the worker and only once; the
      // duration estimate branch also triggers this even though it does not use the recorder.
      GoalTestRecorder testMojoExecution = testMojoExecutions.computeIfAbsent(mojoExecutionKey, key -> {
        long mojoExecutionId = MojoExecutionIdLookup
          .create(captureContext, mojoExecutionIdStore)
          .forKey(key)
          .getId();
        return new GoalTestRecorder(logger, testCaptureDisabledReasons, mojoExecutionId);
      });

      if (event instanceof TestSelectionStartedEvent) {
        testMojoExecution.recordSelectionStarted(eventSink, timestamp);
      } else if (event instanceof TestSelectionFinishedEvent) {
        TestSelectionFinishedEvent __ = (TestSelectionFinishedEvent) event;
        testMojoExecution.recordSelectionFinished(eventSink, captureContext, timestamp, __.failureType, __.failure);
      } else if (event instanceof NotSelectedTestEvent) {
        NotSelectedTestEvent __ = (NotSelectedTestEvent) event;
        testMojoExecution.recordNotSelected(eventSink, timestamp, __.id, __.className, __.notSelectionReasonOrdinal);
      } else if (event instanceof NotSelectedTestDurationEstimateEvent) {
        NotSelectedTestDurationEstimateEvent __ = (NotSelectedTestDurationEstimateEvent) event;
        // Static, so it uses no recorder state and the emitted event carries no goal id.
        GoalTestRecorder.recordNotSelectedDurationEstimate(eventSink, timestamp, __.id, __.durationMillis);
      } else if (event instanceof TestStartedEvent) {
        TestStartedEvent __ = (TestStartedEvent) event;
        testMojoExecution.recordTestStarted(eventSink, timestamp, __.testDescriptor, __.testSelectionReasonOrdinal);
      } else if (event instanceof TestFinishedEvent) {
        TestFinishedEvent __ = (TestFinishedEvent) event;
        testMojoExecution.recordTestFinished(eventSink, timestamp, __.testDescriptor, __.testResult, captureContext, outputEventSink);
      } else if (event instanceof TestOutputEvent) {
        TestOutputEvent __ = (TestOutputEvent) event;
        testMojoExecution.recordTestOutput(timestamp, __.testDescriptor, __.message, __.onStdErr);
      } else if (event instanceof NoTestOutputEvent) {
        testMojoExecution.recordOutputCapturingDisabled();
      } else {
        // Every event type needs a branch above; a new event class added without one ends up here.
        throw new IllegalStateException("Unknown TestListenerEvent implementation: " + event.getClass());
      }
    });
  }

  private StartTimestamp timestampOf(long normalizedTime) {
    return eventClock.timestampAt(normalizedTime);
  }


  @Override
  public void accept(Object event) {
    handleEvent((TestGoalListenerEvent) event);
  }

  /**
   * Tracks the tests of one goal execution on top of the inherited tracking, which maps
   * descriptors to numeric ids through testIds and decides through shouldEmitOutput whether
   * buffered output is sent.
   */
  static final class GoalTestRecorder extends TestExecutionTracker<HashableTestDescriptor> {
    private final BuildLogger logger;
    private final Set<TestCapture.DisabledReason> disabledReasons;
    final long goalId;
    /**
     * Output events per test id, held until the test finishes; an entry is removed on finish
     * whether or not it is emitted.
     */
    private final Map<Long, List<BufferedEvent<MvnTestOutput_1_0>>> bufferedTestOutputs = new HashMap<>();

    private GoalTestRecorder(BuildLogger logger, Set<TestCapture.DisabledReason> testCaptureDisabledReasons, long mojoExecutionId) {
      super(mojoExecutionId);
      this.logger = logger;
      this.disabledReasons = testCaptureDisabledReasons;
      // goalId repeats the id given to the tracker and is the goal reference in the selection,
      // not-selected, start and output events.
      this.goalId = mojoExecutionId;
    }

    private void recordSelectionStarted(EventSink eventSink, StartTimestamp timestamp) {
      eventSink.emit(timestamp, new MvnTestSelectionStarted_1_0(goalId));
    }

    private void recordSelectionFinished(EventSink eventSink, ServiceLocator context, StartTimestamp timestamp,
                                         @Nullable String failureType, @Nullable Throwable t) {
      // With no failure type the selection succeeded and neither a failure type nor an exception
      // id is sent; with one, the throwable, which may still be null, is stored and its id
      // attached.
      if (failureType == null) {
        eventSink.emit(timestamp, new MvnTestSelectionFinished_1_0(goalId, null, null));
      } else {
        eventSink.emit(timestamp, new MvnTestSelectionFinished_1_0(
          goalId,
          MvnTestSelectionFailureType_1.fromName(Objects.requireNonNull(failureType)),
          storeException(t, context)));
      }
    }

    private void recordNotSelected(EventSink eventSink, StartTimestamp timestamp, long id, String className,
                                   Integer notSelectedReasonOrdinal) {
      // Like the start, finish and output events, this is emitted at timestamp.next() rather than
      // at the event's own timestamp.
      eventSink.emit(timestamp.next(), new MvnNotSelectedTest_1_0(goalId, id, className, notSelectedReasonOrdinal));
    }

    private static void recordNotSelectedDurationEstimate(EventSink eventSink, StartTimestamp timestamp, long id, long durationEstimateMillis) {
      // Placed at the event time plus the estimate, e.g. an event at 1000 with an estimate of 250
      // ms is emitted at 1250.
      eventSink.emit(timestamp.withTime(timestamp.time + durationEstimateMillis),
        new MvnNotSelectedTestDurationEstimate_1_0(id));
    }

    private void recordTestStarted(
      EventSink eventSink, StartTimestamp timestamp,
      TestDescriptor testDescriptor,
      @Nullable Integer testSelectionReasonOrdinal
    ) {
      try {
        // start throws IllegalStateException when the descriptor cannot be tracked; then no start
        // event is emitted and test capturing is marked failed in the shared disabled reasons set.
        long testId = testIds.start(HashableTestDescriptor.of(testDescriptor, this));
        emitTestStarted(eventSink, timestamp.next(), testId, testDescriptor, testSelectionReasonOrdinal);
      } catch (IllegalStateException e) {
        logger.log("Could not process start event for test [" + testDescriptor.asString() + "]", e);
        disabledReasons.add(TestCapture.DisabledReason.TEST_CAPTURING_FAILURE);
      }
    }

    private void recordTestFinished(
      EventSink eventSink, StartTimestamp timestamp,
      TestDescriptor testDescriptor, TestResult testResult,
      ServiceLocator context, EventSink outputEventSink
    ) {
      try {
        HashableTestDescriptor hashableTestDescriptor = HashableTestDescriptor
          .of(testDescriptor, this);

        // finish must be given a descriptor matching the one start saw, both wrapped as
        // HashableTestDescriptor, or it throws and both the finish event and any buffered output
        // are skipped.
        long testId = testIds.finish(hashableTestDescriptor);

        // Removed before deciding, so output of a test whose output is not wanted is discarded
        // here instead of lingering in the map.
        List<BufferedEvent<MvnTestOutput_1_0>> testOutputs = bufferedTestOutputs.remove(testId);
        // ABORTED counts as FAILURE for this decision; a null result type raises
        // NullPointerException, which the catch below does not handle.
        if (shouldEmitOutput(hashableTestDescriptor, toOutcomeStatus(Objects.requireNonNull(testResult.getResultType())))) {
          (testOutputs == null ? Collections.<BufferedEvent<MvnTestOutput_1_0>>emptyList() : testOutputs)
            .forEach(__ -> outputEventSink.emit(__.timestamp, __.event));
        }

        // Sent after the buffered output, so a test's output reaches its sink before the finish
        // event goes to the main sink.
        emitTestFinished(eventSink, timestamp.next(), testId, testResult, context);
      } catch (IllegalStateException e) {
        logger.log("Could not process finish event for test [" + testDescriptor.asString() + "]", e);
        disabledReasons.add(TestCapture.DisabledReason.TEST_CAPTURING_FAILURE);
      }
    }

    private void recordTestOutput(StartTimestamp timestamp, TestDescriptor testDescriptor, String message, boolean onStdErr) {
      try {
        long testId = testIds.lookup(HashableTestDescriptor.of(testDescriptor, this));
        // Output is only buffered here; it reaches outputEventSink when recordTestFinished runs
        // for the same test.
        bufferTestOutput(timestamp.next(), testId, message, onStdErr);
      } catch (IllegalStateException ignored) {
        // output of a test that cannot be tracked is dropped silently
      }
    }

    private void recordOutputCapturingDisabled() {
      // Only records the reason; output already buffered stays and is still handled on finish.
      disabledReasons.add(TestCapture.DisabledReason.TEST_OUTPUT_CAPTURING_DISABLED);
    }

    private void emitTestStarted(EventSink eventSink, StartTimestamp timestamp,
                                 long testId, TestDescriptor testDescriptor, @Nullable Integer testSelectionReasonOrdinal) {
      // A null name or class name becomes an empty string; the selection reason ordinal may stay
      // null.
      eventSink.emit(timestamp, new MvnTestStarted_1_1(
        goalId, testId,
        Strings.nullToEmpty(testDescriptor.getName()),
        Strings.nullToEmpty(testDescriptor.getClassName()),
        testSelectionReasonOrdinal));
    }

    private static void emitTestFinished(EventSink eventSink, StartTimestamp timestamp,
                                         long testId, TestResult testResult, ServiceLocator context) {
      // The exception, if any, is stored first and only its id goes into the finish event; no goal
      // id is included here, unlike the start event.
      eventSink.emit(timestamp, new MvnTestFinished_1_0(
        testId,
        toMvnOutcome(Objects.requireNonNull(testResult.getResultType())),
        storeExceptionData(testResult.getException(), context)));
    }

    private void bufferTestOutput(StartTimestamp timestamp, long testId, String message, boolean onStdErr) {
      BufferedEvent<MvnTestOutput_1_0> bufferedTestOutput = new BufferedEvent<>(
        timestamp, new MvnTestOutput_1_0(goalId, testId, message, onStdErr)
      );
      bufferedTestOutputs.computeIfAbsent(testId, key -> new ArrayList<>()).add(bufferedTestOutput);
    }

    @Nullable
    private static Long storeException(@Nullable Throwable t, ServiceLocator context) {
      if (t == null) {
        return null;
      }
      // The exception store is resolved from the context on each call.
      ExceptionCapture exceptionDataStore = ExceptionCapture.fromProjectServices(context);
      return exceptionDataStore.recordException(t);
    }

    @Nullable
    private static Long storeExceptionData(@Nullable TestExceptionData t, ServiceLocator context) {
      if (t == null) {
        return null;
      }
      ExceptionCapture exceptionDataStore = ExceptionCapture.fromProjectServices(context);
      return exceptionDataStore.storeMvnException(toMvnException(exceptionDataStore, t));
    }

    private static MvnException_1_0 toMvnException(ExceptionCapture exceptionDataStore, TestExceptionData dto) {
      long stackTraceId = exceptionDataStore.storeStackTrace(dto.stackTrace);
      // Recurses down the cause chain, storing the deepest cause first. Example: E caused by C
      // with no cause stores E's stack trace, then C's stack trace and C itself, and builds E with
      // C's id as its single cause; storeExceptionData then stores E.
      List<Long> causeIds = dto.cause == null
        ? Collections.emptyList()
        : Collections.singletonList(exceptionDataStore.storeMvnException(
        toMvnException(exceptionDataStore, dto.cause)));
      return new MvnException_1_0(dto.className, dto.message, stackTraceId, causeIds, dto.classLevelAnnotations);
    }

    /**
     * Maps FAILURE to FAILED and keeps ABORTED separate, unlike toOutcomeStatus.
     */
    private static MvnTestExecutionOutcome_1 toMvnOutcome(TestResult.ResultType resultType) {
      switch (resultType) {
        case SUCCESS:
          return MvnTestExecutionOutcome_1.SUCCESS;
        case FAILURE:
          return MvnTestExecutionOutcome_1.FAILED;
        case SKIPPED:
          return MvnTestExecutionOutcome_1.SKIPPED;
        case ABORTED:
          return MvnTestExecutionOutcome_1.ABORTED;
        default:
          throw new IllegalStateException("Unknown switch value: " + resultType);
      }
    }

    private static TestExecutionTracker.OutcomeStatus toOutcomeStatus(TestResult.ResultType resultType) {
      switch (resultType) {
        case SUCCESS:
          return TestExecutionTracker.OutcomeStatus.SUCCESS;
        case FAILURE:
        case ABORTED:
          // Aborted tests are grouped with failures only for the output decision; the finish event
          // still reports ABORTED.
          return TestExecutionTracker.OutcomeStatus.FAILURE;
        case SKIPPED:
          return TestExecutionTracker.OutcomeStatus.SKIPPED;
        default:
          throw new IllegalStateException("Unknown switch value: " + resultType);
      }
    }
  }
}
