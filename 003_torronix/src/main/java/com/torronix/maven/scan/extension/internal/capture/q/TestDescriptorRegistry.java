/*
 * Keeps test descriptors by id and remembers which descriptors have been named as a parent, so
 * callers can look descriptors up, ask whether one has children, and list all descendants of a
 * registered id.
 */
package com.torronix.maven.scan.extension.internal.capture.q;

import com.torronix.annotations.Nullable;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestId;
import com.torronix.enterprise.util.lang.NumberComparisons;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class TestDescriptorRegistry {
  private final Map<TestId, TestDescriptor> descriptorsById = new HashMap<>();
  /**
   * Filled from each registered descriptor's parent. An entry leaves only when that parent's own
   * id is unregistered, so unregistering a child leaves its parent here.
   */
  private final Set<TestDescriptor> parentDescriptors = new HashSet<>();

  void register(TestId testId, TestDescriptor testDescriptor) {
    descriptorsById.put(testId, testDescriptor);
    TestDescriptor parentTestDescriptor = testDescriptor.getParent();
    if (parentTestDescriptor != null) {
      parentDescriptors.add(parentTestDescriptor);
    }
  }

  void unregister(TestId testId) {
    TestDescriptor removedTestDescriptor = descriptorsById.remove(testId);
    if (removedTestDescriptor != null) {
      parentDescriptors.remove(removedTestDescriptor);
    }
  }

  /**
   * Throws NullPointerException when the id was never registered or has since been unregistered.
   */
  TestDescriptor requireDescriptor(TestId testId) {
    return Objects.requireNonNull(descriptorsById.get(testId));
  }

  @Nullable
  TestDescriptor findDescriptor(@Nullable TestId testId) {
    return testId == null ? null : descriptorsById.get(testId);
  }

  boolean hasChildren(TestDescriptor testDescriptor) {
    return parentDescriptors.contains(testDescriptor);
  }

  List<TestId> findChildIds(TestId parentTestId) {
    return collectChildIds(parentTestId, new ArrayList<>());
  }

  // Collects all descendants, each one after its own descendants.
  private List<TestId> collectChildIds(TestId parentTestId, List<TestId> childIds) {
    // The starting id must be registered or requireDescriptor throws, and each recursion level
    // scans the whole map. Example: with A parent of B and B parent of C, findChildIds(A) returns
    // [C, B].
    TestDescriptor parentTestDescriptor = requireDescriptor(parentTestId);
    descriptorsById.forEach((testId, testDescriptor) -> {
        if (NumberComparisons.equal(parentTestDescriptor, testDescriptor.getParent())) {
          collectChildIds(testId, childIds);
          childIds.add(testId);
        }
      }
    );
    return childIds;
  }
}
