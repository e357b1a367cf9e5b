/*
 * Records why a remote build cache connector is disabled, as a nullable category and a nullable
 * free-text reason. The Jackson-annotated constructor stores both values unchanged. Instances are
 * equal only when they are of the same class, have identical categories and have equal reasons.
 * hashCode combines the same two values, with each null counting as 0.
 */
package com.torronix.scan.eventmodel.maven.buildcache;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.MavenVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.buildcache.MvnBuildCachingDisabledReasonCategory_1;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "2.0")
public class MvnBuildCacheRemoteConnectorDisablement_1_0 {

  @Nullable
  public final MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory;

  @Nullable
  public final String disabledReason;

  @JsonCreator
  public MvnBuildCacheRemoteConnectorDisablement_1_0(
      @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
      @Nullable String disabledReason
  ) {
    this.disabledReasonCategory = disabledReasonCategory;
    this.disabledReason = disabledReason;
  }

  @Override
  public boolean equals(Object o) {
    // Without a this == o shortcut, comparing an instance with itself still returns true through
    // the field checks below.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MvnBuildCacheRemoteConnectorDisablement_1_0 that = (MvnBuildCacheRemoteConnectorDisablement_1_0) o;
    // The category is compared by identity and the reason by Objects.equals, so two nulls match in
    // either field.
    return disabledReasonCategory == that.disabledReasonCategory &&
        Objects.equals(disabledReason, that.disabledReason);
  }

  @Override
  public int hashCode() {
    // Example: with both values null, the result is 31*(31*1+0)+0 = 961.
    return Objects.hash(disabledReasonCategory, disabledReason);
  }

  @Override
  public String toString() {
    return "MvnBuildCacheRemoteConnectorDisablement_1_0{" +
        "disabledReasonCategory=" + disabledReasonCategory +
        ", disabledReason='" + disabledReason + '\'' +
        '}';
  }
}
