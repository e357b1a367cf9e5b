/*
 * Wraps a test descriptor together with the id of the test goal execution it ran in. This lets the
 * same descriptor in two executions hash and compare as distinct. hashInto feeds the hash sink,
 * and equals and hashCode agree on both fields.
 */
package com.torronix.maven.scan.extension.testevents;

import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.scan.plugin.internal.hashing.Hashable;
import com.torronix.scan.plugin.internal.hashing.HashSink;

final class HashableTestDescriptor implements Hashable {

    private final TestDescriptor testDescriptor;
    private final long testMojoExecutionId;

    private HashableTestDescriptor(TestDescriptor testDescriptor, long testMojoExecutionId) {
        this.testDescriptor = testDescriptor;
        this.testMojoExecutionId = testMojoExecutionId;
    }

    static HashableTestDescriptor of(TestDescriptor testDescriptor, TestEventConsumer.GoalTestState testMojoExecution) {
        // Only the goal id is kept from the execution state.
        return new HashableTestDescriptor(testDescriptor, testMojoExecution.goalId);
    }

    @Override
    public void hashInto(HashSink spec) {
        spec.putLong(testMojoExecutionId);
        // The descriptor contributes only its hashCode, so descriptors whose hashCodes collide
        // feed identical input here.
        spec.putInt(testDescriptor.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        HashableTestDescriptor that = (HashableTestDescriptor) obj;
        if (testMojoExecutionId != that.testMojoExecutionId) {
            return false;
        }
        return testDescriptor.equals(that.testDescriptor);
    }

    @Override
    public int hashCode() {
        int result = testDescriptor.hashCode();
        // This folds the long into an int the same way Long.hashCode does. For example, an id of 1
        // adds 1 to 31 times the descriptor's hash.
        result = 31 * result + (int) (testMojoExecutionId ^ (testMojoExecutionId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "HashableTestDescriptor{" +
            "testDescriptor=" + testDescriptor +
            ", testMojoExecutionId=" + testMojoExecutionId +
            '}';
    }
}
