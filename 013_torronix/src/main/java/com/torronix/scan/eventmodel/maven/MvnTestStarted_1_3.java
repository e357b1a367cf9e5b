/*
 * Adds an optional display name to the previous test-start record and passes every other value
 * unchanged to the superclass constructor. equals first defers to the superclass, which checks
 * parent, test type and the base fields, and then compares displayName. hashCode extends the
 * superclass hash by one multiply-and-add step.
 */
package com.torronix.scan.eventmodel.maven;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.test.MvnTestType_1;

import java.util.Objects;

@MavenVersion(since = "3.3.1")
@MavenExtensionVersion(since = "1.17", until = "1.17")
public class MvnTestStarted_1_3 extends MvnTestStarted_1_2 {

    /**
     * Null when no display name was given. toString still prints it between quotes.
     */
    @Nullable
    public final String displayName;

    @JsonCreator
    public MvnTestStarted_1_3(
        long goalId,
        long id,
        String name,
        String className,
        @Nullable Integer testSelectionReasonOrdinal,
        @Nullable Long parent,
        MvnTestType_1 testType,
        @Nullable String displayName
    ) {
        super(goalId, id, name, className, testSelectionReasonOrdinal, parent, testType);
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        MvnTestStarted_1_3 that = (MvnTestStarted_1_3) o;
        // Objects.equals treats two null display names as equal, and a null against a non-null
        // name as unequal.
        return Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        // With a superclass hash of 10 and displayName "a" (hash 97), the result is 31*10 + 97 =
        // 407. A null name leaves just 31 times the superclass hash.
        return 31 * super.hashCode() + (displayName != null ? displayName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_3{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            ", testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
            '\'' + ", parent=" + parent +
            '\'' + ", testType=" + testType +
            ", displayName='" + displayName + '\'' +
            '}';
    }
}
