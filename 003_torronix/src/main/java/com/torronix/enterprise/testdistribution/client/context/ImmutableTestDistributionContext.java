package com.torronix.enterprise.testdistribution.client.context;

import com.torronix.annotation.Nullable2;
import com.torronix.enterprise.testdistribution.client.executor.ExecutorSubscription;
import com.torronix.enterprise.testdistribution.client.executor.TestPartition;
import com.torronix.enterprise.testdistribution.launcher.discovery.DiscoverySession;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.MustRunTest;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestPlan;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.immutables.value.Generated;

/**
 * Auto-generated immutable implementation of {@link TestDistributionContext}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableTestDistributionContext.builder()}.
 */
@Generated(from = "TestDistributionContext", generator = "Immutables")
@SuppressFBWarnings
final class ImmutableTestDistributionContext extends TestDistributionContext {
  private final TestDistributionRequest request;
  private final @Nullable2 TestPlan testPlan;
  private final @Nullable2 Set<MustRunTest> mustRunTests;
  private final @Nullable2 DiscoverySession discoverySession;
  private final @Nullable2 HistoricalExecutionTimeRecord historicalExecutionTimeRecord;
  private final @Nullable2 List<TestPartition> testPartitions;
  private final @Nullable2 ExecutorSubscription executorSubscription;
  private final @Nullable2 ProgressTracker progressTracker;
  private final @Nullable2 TestExecutorQueue testExecutorQueue;

  private ImmutableTestDistributionContext() {
    this.request = null;
    this.testPlan = null;
    this.mustRunTests = null;
    this.discoverySession = null;
    this.historicalExecutionTimeRecord = null;
    this.testPartitions = null;
    this.executorSubscription = null;
    this.progressTracker = null;
    this.testExecutorQueue = null;
  }

  private ImmutableTestDistributionContext(
      TestDistributionRequest request,
      @Nullable2 TestPlan testPlan,
      @Nullable2 Iterable<? extends MustRunTest> mustRunTests,
      @Nullable2 DiscoverySession discoverySession,
      @Nullable2 HistoricalExecutionTimeRecord historicalExecutionTimeRecord,
      @Nullable2 Iterable<? extends TestPartition> testPartitions,
      @Nullable2 ExecutorSubscription executorSubscription,
      @Nullable2 ProgressTracker progressTracker,
      @Nullable2 TestExecutorQueue testExecutorQueue) {
    this.request = Objects.requireNonNull(request, "request");
    this.testPlan = testPlan;
    this.mustRunTests = mustRunTests == null ? null : toUnmodifiableSet(copyList(mustRunTests, true, false));
    this.discoverySession = discoverySession;
    this.historicalExecutionTimeRecord = historicalExecutionTimeRecord;
    this.testPartitions = testPartitions == null ? null : toUnmodifiableList(false, copyList(testPartitions, true, false));
    this.executorSubscription = executorSubscription;
    this.progressTracker = progressTracker;
    this.testExecutorQueue = testExecutorQueue;
  }

  private ImmutableTestDistributionContext(Builder builder) {
    this.request = builder.request;
    this.testPlan = builder.testPlan;
    this.mustRunTests = builder.mustRunTests == null ? null : toUnmodifiableSet(builder.mustRunTests);
    this.discoverySession = builder.discoverySession;
    this.historicalExecutionTimeRecord = builder.historicalExecutionTimeRecord;
    this.testPartitions = builder.testPartitions == null ? null : toUnmodifiableList(true, builder.testPartitions);
    this.executorSubscription = builder.executorSubscription;
    this.progressTracker = builder.progressTracker;
    this.testExecutorQueue = builder.testExecutorQueue;
  }

  /**
   * @return The value of the {@code request} attribute
   */
  @Override
  TestDistributionRequest getRequest() {
    return request;
  }

  /**
   * @return The value of the {@code testPlan} attribute
   */
  @Override
  @Nullable2
  TestPlan getTestPlan() {
    return testPlan;
  }

  /**
   * @return The value of the {@code mustRunTests} attribute
   */
  @Override
  @Nullable2
  Set<MustRunTest> getMustRunTests() {
    return mustRunTests;
  }

  /**
   * @return The value of the {@code discoverySession} attribute
   */
  @Override
  @Nullable2
  DiscoverySession getDiscoverySession() {
    return discoverySession;
  }

  /**
   * @return The value of the {@code historicalExecutionTimeRecord} attribute
   */
  @Override
  @Nullable2
  HistoricalExecutionTimeRecord getHistoricalExecutionTimeRecord() {
    return historicalExecutionTimeRecord;
  }

  /**
   * @return The value of the {@code testPartitions} attribute
   */
  @Override
  @Nullable2
  List<TestPartition> getTestPartitions() {
    return testPartitions;
  }

  /**
   * @return The value of the {@code executorSubscription} attribute
   */
  @Override
  @Nullable2
  ExecutorSubscription getExecutorSubscription() {
    return executorSubscription;
  }

  /**
   * @return The value of the {@code progressTracker} attribute
   */
  @Override
  @Nullable2
  ProgressTracker getProgressTracker() {
    return progressTracker;
  }

  /**
   * @return The value of the {@code testExecutorQueue} attribute
   */
  @Override
  @Nullable2
  TestExecutorQueue getTestExecutorQueue() {
    return testExecutorQueue;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableTestDistributionContext} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTestDistributionContext
        && equalTo(0, (ImmutableTestDistributionContext) another);
  }

  private boolean equalTo(int synthetic, ImmutableTestDistributionContext another) {
    return request.equals(another.request)
        && Objects.equals(testPlan, another.testPlan)
        && Objects.equals(mustRunTests, another.mustRunTests)
        && Objects.equals(discoverySession, another.discoverySession)
        && Objects.equals(historicalExecutionTimeRecord, another.historicalExecutionTimeRecord)
        && Objects.equals(testPartitions, another.testPartitions)
        && Objects.equals(executorSubscription, another.executorSubscription)
        && Objects.equals(progressTracker, another.progressTracker)
        && Objects.equals(testExecutorQueue, another.testExecutorQueue);
  }

  /**
   * Computes a hash code from attributes: {@code request}, {@code testPlan}, {@code mustRunTests}, {@code discoverySession}, {@code historicalExecutionTimeRecord}, {@code testPartitions}, {@code executorSubscription}, {@code progressTracker}, {@code testExecutorQueue}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + request.hashCode();
    h += (h << 5) + Objects.hashCode(testPlan);
    h += (h << 5) + Objects.hashCode(mustRunTests);
    h += (h << 5) + Objects.hashCode(discoverySession);
    h += (h << 5) + Objects.hashCode(historicalExecutionTimeRecord);
    h += (h << 5) + Objects.hashCode(testPartitions);
    h += (h << 5) + Objects.hashCode(executorSubscription);
    h += (h << 5) + Objects.hashCode(progressTracker);
    h += (h << 5) + Objects.hashCode(testExecutorQueue);
    return h;
  }

  /**
   * Prints the immutable value {@code TestDistributionContext} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "TestDistributionContext{"
        + "request=" + request
        + ", testPlan=" + testPlan
        + ", mustRunTests=" + mustRunTests
        + ", discoverySession=" + discoverySession
        + ", historicalExecutionTimeRecord=" + historicalExecutionTimeRecord
        + ", testPartitions=" + testPartitions
        + ", executorSubscription=" + executorSubscription
        + ", progressTracker=" + progressTracker
        + ", testExecutorQueue=" + testExecutorQueue
        + "}";
  }

  /**
   * Construct a new immutable {@code TestDistributionContext} instance.
   * @param request The value for the {@code request} attribute
   * @param testPlan The value for the {@code testPlan} attribute
   * @param mustRunTests The value for the {@code mustRunTests} attribute
   * @param discoverySession The value for the {@code discoverySession} attribute
   * @param historicalExecutionTimeRecord The value for the {@code historicalExecutionTimeRecord} attribute
   * @param testPartitions The value for the {@code testPartitions} attribute
   * @param executorSubscription The value for the {@code executorSubscription} attribute
   * @param progressTracker The value for the {@code progressTracker} attribute
   * @param testExecutorQueue The value for the {@code testExecutorQueue} attribute
   * @return An immutable TestDistributionContext instance
   */
  public static TestDistributionContext of(TestDistributionRequest request, @Nullable2 TestPlan testPlan, @Nullable2 Set<MustRunTest> mustRunTests, @Nullable2 DiscoverySession discoverySession, @Nullable2 HistoricalExecutionTimeRecord historicalExecutionTimeRecord, @Nullable2 List<TestPartition> testPartitions, @Nullable2 ExecutorSubscription executorSubscription, @Nullable2 ProgressTracker progressTracker, @Nullable2 TestExecutorQueue testExecutorQueue) {
    return of(request, testPlan, (Iterable<? extends MustRunTest>) mustRunTests, discoverySession, historicalExecutionTimeRecord, (Iterable<? extends TestPartition>) testPartitions, executorSubscription, progressTracker, testExecutorQueue);
  }

  /**
   * Construct a new immutable {@code TestDistributionContext} instance.
   * @param request The value for the {@code request} attribute
   * @param testPlan The value for the {@code testPlan} attribute
   * @param mustRunTests The value for the {@code mustRunTests} attribute
   * @param discoverySession The value for the {@code discoverySession} attribute
   * @param historicalExecutionTimeRecord The value for the {@code historicalExecutionTimeRecord} attribute
   * @param testPartitions The value for the {@code testPartitions} attribute
   * @param executorSubscription The value for the {@code executorSubscription} attribute
   * @param progressTracker The value for the {@code progressTracker} attribute
   * @param testExecutorQueue The value for the {@code testExecutorQueue} attribute
   * @return An immutable TestDistributionContext instance
   */
  public static TestDistributionContext of(
      TestDistributionRequest request, 
      @Nullable2 TestPlan testPlan, 
      @Nullable2 Iterable<? extends MustRunTest> mustRunTests, 
      @Nullable2 DiscoverySession discoverySession, 
      @Nullable2 HistoricalExecutionTimeRecord historicalExecutionTimeRecord, 
      @Nullable2 Iterable<? extends TestPartition> testPartitions, 
      @Nullable2 ExecutorSubscription executorSubscription, 
      @Nullable2 ProgressTracker progressTracker, 
      @Nullable2 TestExecutorQueue testExecutorQueue) {
    return new ImmutableTestDistributionContext(
        request, 
        testPlan, 
        mustRunTests, 
        discoverySession, 
        historicalExecutionTimeRecord, 
        testPartitions, 
        executorSubscription, 
        progressTracker, 
        testExecutorQueue);
  }

  /**
   * Creates a builder for {@link ImmutableTestDistributionContext ImmutableTestDistributionContext}.
   * @return A new ImmutableTestDistributionContext builder
   */
  public static ImmutableTestDistributionContext.Builder builder() {
    return new ImmutableTestDistributionContext.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableTestDistributionContext ImmutableTestDistributionContext}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe.</em>
   */
  @Generated(from = "TestDistributionContext", generator = "Immutables")
  public static final class Builder {
    private static final long INIT_BIT_REQUEST = 0x1L;
    private long initBits = 0x1L;

    private TestDistributionRequest request;
    private TestPlan testPlan;
    private List<MustRunTest> mustRunTests = null;
    private DiscoverySession discoverySession;
    private HistoricalExecutionTimeRecord historicalExecutionTimeRecord;
    private List<TestPartition> testPartitions = null;
    private ExecutorSubscription executorSubscription;
    private ProgressTracker progressTracker;
    private TestExecutorQueue testExecutorQueue;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code TestDistributionContext} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(TestDistributionContext instance) {
      Objects.requireNonNull(instance, "instance");
      request(instance.getRequest());
      TestPlan testPlanValue = instance.getTestPlan();
      if (testPlanValue != null) {
        testPlan(testPlanValue);
      }
      Set<MustRunTest> mustRunTestsValue = instance.getMustRunTests();
      if (mustRunTestsValue != null) {
        addMustRunTests(mustRunTestsValue);
      }
      DiscoverySession discoverySessionValue = instance.getDiscoverySession();
      if (discoverySessionValue != null) {
        discoverySession(discoverySessionValue);
      }
      HistoricalExecutionTimeRecord historicalExecutionTimeRecordValue = instance.getHistoricalExecutionTimeRecord();
      if (historicalExecutionTimeRecordValue != null) {
        historicalExecutionTimeRecord(historicalExecutionTimeRecordValue);
      }
      List<TestPartition> testPartitionsValue = instance.getTestPartitions();
      if (testPartitionsValue != null) {
        addTestPartitions(testPartitionsValue);
      }
      ExecutorSubscription executorSubscriptionValue = instance.getExecutorSubscription();
      if (executorSubscriptionValue != null) {
        executorSubscription(executorSubscriptionValue);
      }
      ProgressTracker progressTrackerValue = instance.getProgressTracker();
      if (progressTrackerValue != null) {
        progressTracker(progressTrackerValue);
      }
      TestExecutorQueue testExecutorQueueValue = instance.getTestExecutorQueue();
      if (testExecutorQueueValue != null) {
        testExecutorQueue(testExecutorQueueValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link TestDistributionContext#getRequest() request} attribute.
     * @param request The value for request 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder request(TestDistributionRequest request) {
      this.request = Objects.requireNonNull(request, "request");
      initBits &= ~INIT_BIT_REQUEST;
      return this;
    }

    /**
     * Initializes the value for the {@link TestDistributionContext#getTestPlan() testPlan} attribute.
     * @param testPlan The value for testPlan (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder testPlan(@Nullable2 TestPlan testPlan) {
      this.testPlan = testPlan;
      return this;
    }

    /**
     * Initialize value for the {@link TestDistributionContext#getMustRunTests() mustRunTests} attribute.
     * @param elements The elements for mustRunTests (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder mustRunTests(@Nullable2 Iterable<? extends MustRunTest> elements) {
      if (elements == null) {
        this.mustRunTests = null;
        return this;
      }
      this.mustRunTests = new ArrayList<MustRunTest>();
      return addMustRunTests(elements);
    }

    /**
     * Adds elements to value for {@link TestDistributionContext#getMustRunTests() mustRunTests} attribute.
     * @param elements The elements to add to mustRunTests 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addMustRunTests(Iterable<? extends MustRunTest> elements) {
      Objects.requireNonNull(elements, "mustRunTests element");
      if (this.mustRunTests == null) {
        this.mustRunTests = new ArrayList<MustRunTest>();
      }
      for (MustRunTest element : elements) {
        this.mustRunTests.add(Objects.requireNonNull(element, "mustRunTests element"));
      }
      return this;
    }

    /**
     * Initializes the value for the {@link TestDistributionContext#getDiscoverySession() discoverySession} attribute.
     * @param discoverySession The value for discoverySession (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder discoverySession(@Nullable2 DiscoverySession discoverySession) {
      this.discoverySession = discoverySession;
      return this;
    }

    /**
     * Initializes the value for the {@link TestDistributionContext#getHistoricalExecutionTimeRecord() historicalExecutionTimeRecord} attribute.
     * @param historicalExecutionTimeRecord The value for historicalExecutionTimeRecord (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder historicalExecutionTimeRecord(@Nullable2 HistoricalExecutionTimeRecord historicalExecutionTimeRecord) {
      this.historicalExecutionTimeRecord = historicalExecutionTimeRecord;
      return this;
    }

    /**
     * Initialize value for the {@link TestDistributionContext#getTestPartitions() testPartitions} attribute.
     * @param elements The elements for testPartitions (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder testPartitions(@Nullable2 Iterable<? extends TestPartition> elements) {
      if (elements == null) {
        this.testPartitions = null;
        return this;
      }
      this.testPartitions = new ArrayList<TestPartition>();
      return addTestPartitions(elements);
    }

    /**
     * Adds elements to value for {@link TestDistributionContext#getTestPartitions() testPartitions} attribute.
     * @param elements The elements to add to testPartitions 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addTestPartitions(Iterable<? extends TestPartition> elements) {
      Objects.requireNonNull(elements, "testPartitions element");
      if (this.testPartitions == null) {
        this.testPartitions = new ArrayList<TestPartition>();
      }
      for (TestPartition element : elements) {
        this.testPartitions.add(Objects.requireNonNull(element, "testPartitions element"));
      }
      return this;
    }

    /**
     * Initializes the value for the {@link TestDistributionContext#getExecutorSubscription() executorSubscription} attribute.
     * @param executorSubscription The value for executorSubscription (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder executorSubscription(@Nullable2 ExecutorSubscription executorSubscription) {
      this.executorSubscription = executorSubscription;
      return this;
    }

    /**
     * Initializes the value for the {@link TestDistributionContext#getProgressTracker() progressTracker} attribute.
     * @param progressTracker The value for progressTracker (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder progressTracker(@Nullable2 ProgressTracker progressTracker) {
      this.progressTracker = progressTracker;
      return this;
    }

    /**
     * Initializes the value for the {@link TestDistributionContext#getTestExecutorQueue() testExecutorQueue} attribute.
     * @param testExecutorQueue The value for testExecutorQueue (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder testExecutorQueue(@Nullable2 TestExecutorQueue testExecutorQueue) {
      this.testExecutorQueue = testExecutorQueue;
      return this;
    }

    /**
     * Builds a new {@link ImmutableTestDistributionContext ImmutableTestDistributionContext}.
     * @return An immutable instance of TestDistributionContext
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public TestDistributionContext build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableTestDistributionContext(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      if ((initBits & INIT_BIT_REQUEST) != 0) attributes.add("request");
      return "Cannot build TestDistributionContext, some of required attributes are not set " + attributes;
    }
  }

  private static <T> List<T> copyList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
    List<T> list;
    if (iterable instanceof Collection<?>) {
      int size = ((Collection<?>) iterable).size();
      if (size == 0) return Collections.emptyList();
      list = new ArrayList<T>();
    } else {
      list = new ArrayList<T>();
    }
    for (T element : iterable) {
      if (skipNulls && element == null) continue;
      if (checkNulls) Objects.requireNonNull(element, "element");
      list.add(element);
    }
    return list;
  }

  private static <T> List<T> toUnmodifiableList(boolean clone, List<T> list) {
    switch (list.size()) {
    case 0: return Collections.emptyList();
    case 1: return Collections.singletonList(list.get(0));
    default:
      if (clone) {
        return Collections.unmodifiableList(new ArrayList<T>(list));
      }
      else {
        if (list instanceof ArrayList<?>) {
          ((ArrayList<?>) list).trimToSize();
        }
        return Collections.unmodifiableList(list);
      }
    }
  }

  private static <T> Set<T> toUnmodifiableSet(List<T> list) {
    switch (list.size()) {
    case 0: return Collections.emptySet();
    case 1: return Collections.singleton(list.get(0));
    default:

      Set<T> set = new LinkedHashSet<>(list.size());
      set.addAll(list);
      return Collections.unmodifiableSet(set);
    }
  }
}
