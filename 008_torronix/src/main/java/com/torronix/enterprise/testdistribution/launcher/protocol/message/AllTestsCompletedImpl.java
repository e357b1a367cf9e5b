package com.torronix.enterprise.testdistribution.launcher.protocol.message;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.immutables.value.Generated;

@Generated(
    from = "AllTestsCompleted",
    generator = "Immutables"
)
@SuppressFBWarnings
final class AllTestsCompletedImpl implements AllTestsCompleted {
  private final boolean isPassed;
  private final int retries;

  private AllTestsCompletedImpl() {
    this.isPassed = false;
    this.retries = 0;
  }

  private AllTestsCompletedImpl(boolean isPassed, int retries) {
    this.isPassed = isPassed;
    this.retries = retries;
  }

  @Override
  public boolean isPassed() {
    return isPassed;
  }

  @Override
  public int getRetries() {
    return retries;
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof AllTestsCompletedImpl
        && equalTo((AllTestsCompletedImpl) another);
  }

  private boolean equalTo(AllTestsCompletedImpl another) {
    return isPassed == another.isPassed
        && retries == another.retries;
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Boolean.hashCode(isPassed);
    h += (h << 5) + retries;
    return h;
  }

  @Override
  public String toString() {
    return "AllTestsCompleted{"
        + "isPassed=" + isPassed
        + ", retries=" + retries
        + "}";
  }

  public static AllTestsCompleted of(boolean isPassed, int retries) {
    return new AllTestsCompletedImpl(isPassed, retries);
  }
}
