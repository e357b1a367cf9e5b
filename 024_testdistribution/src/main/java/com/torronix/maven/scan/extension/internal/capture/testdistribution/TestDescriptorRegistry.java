/*
 * Keeps descriptors of the tests that are currently registered, keyed by test id, along with the
 * set of descriptor ids that some registered descriptor names as its parent. Registering a child
 * adds its parent's id to that set, and unregistering a test removes only the test's own id. A
 * parent therefore counts as having children until it is unregistered itself, even after its
 * children have left.
 */
package com.torronix.maven.scan.extension.internal.capture.testdistribution;

import com.torronix.enterprise.testdistribution.launcher.protocol.message.az;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class TestDescriptorRegistry {

    private final Map<az, TestDescriptor> testDescriptors;
    private final Set<Long> testParentIds;

    TestDescriptorRegistry() {
        this.testDescriptors = new java.util.HashMap<>();
        this.testParentIds = new java.util.HashSet<>();
    }

    void register(az testId, TestDescriptor testDescriptor) {
        testDescriptors.put(testId, testDescriptor);
        Long parentId = testDescriptor.getParent();
        if (parentId != null) {
            testParentIds.add(parentId);
        }
    }

    void unregister(az testId) {
        TestDescriptor descriptor = testDescriptors.remove(testId);
        if (descriptor != null) {
            testParentIds.remove(descriptor.getId());
        }
    }

    TestDescriptor requireDescriptor(az testId) {
        // Throws NullPointerException when the id isn't registered.
        return Objects.requireNonNull(testDescriptors.get(testId));
    }

    @com.torronix.c.b
    TestDescriptor findDescriptor(@com.torronix.c.b az testId) {
        return testId == null ? null : testDescriptors.get(testId);
    }

    boolean hasChildren(TestDescriptor descriptor) {
        return testParentIds.contains(descriptor.getId());
    }

    List<az> descendantsOf(az root) {
        List<az> children = new ArrayList<>();
        return appendDescendants(root, children);
    }

    /**
     * Scans every registered descriptor at each level and adds a child's own descendants before
     * the child, so deeper ids come first: root R with child C and grandchild m gives [m, C].
     */
    private List<az> appendDescendants(az root, List<az> accumulator) {
        TestDescriptor descriptor = requireDescriptor(root);
        testDescriptors.forEach((testId, candidate) -> {
            if (com.torronix.enterprise.b.e.c.a(descriptor.getId(), candidate.getParent())) {
                appendDescendants(testId, accumulator);
                accumulator.add(testId);
            }
        });
        return accumulator;
    }

}
