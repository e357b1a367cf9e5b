/*
 * Immutable event describing one piece of test output, linked to a goal and a test by their ids
 * and flagged by whether it came from standard error. The constructor stores the message as
 * returned by a_2.a, and equality, hashing and printing all use the same four fields.
 */
package com.torronix.scan.eventmodel;

import com.torronix.enterprise.a.a_2;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.maven.MavenExtensionVersion;
import com.torronix.scan.eventmodel.maven.MavenVersion;

import java.util.Objects;

@MavenVersion
@MavenExtensionVersion
public class MvnTestOutput_1_0 implements EventData {

    public final long goalId;
    public final long testId;
    public final String message;
    public final boolean stdErr;

    @JsonCreator
    public MvnTestOutput_1_0(@HashId long goalId, @HashId long testId, String message, boolean stdErr) {
        this.goalId = goalId;
        this.testId = testId;
        // The message is stored as returned by a_2.a rather than as passed, so equals and hashCode
        // compare that result.
        this.message = a_2.a(message);
        this.stdErr = stdErr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance is never equal to this one, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MvnTestOutput_1_0 that = (MvnTestOutput_1_0) o;
        // The cheap primitive comparisons run before the string comparison.
        return goalId == that.goalId &&
                testId == that.testId &&
                stdErr == that.stdErr &&
                message.equals(that.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal events get equal hash codes.
        return Objects.hash(goalId, testId, message, stdErr);
    }

    @Override
    public String toString() {
        return "MvnTestOutput_1_0{" +
                "goalId=" + goalId +
                ", testId=" + testId +
                ", message='" + message + '\'' +
                ", stdErr=" + stdErr +
                '}';
    }
}
