/*
 * Value object describing one exception by class name, optional message, a long stackTrace value,
 * a list of Long causes and a list of class-level annotation names. Jackson builds it through the
 * annotated constructor, which rejects null for every reference field except message, so equals,
 * hashCode and toString cover all five fields by value.
 */
package com.torronix.scan.eventmodel.exception;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;

import java.util.List;

@MavenExtensionVersion
public class MvnException_1_0 {
    public final String className;
    @Nullable
    public final String message;
    /**
     * This is a long, not trace text; equals compares it first as the cheapest check.
     */
    public final long stackTrace;
    public final List<Long> causes;
    public final List<String> classLevelAnnotations;

    @JsonCreator
    public MvnException_1_0(
        String className,
        @Nullable String message,
        long stackTrace,
        List<Long> causes,
        List<String> classLevelAnnotations
    ) {
        this.className = Preconditions.checkNotNull(className);
        this.message = message;
        this.stackTrace = stackTrace;
        // Both lists must be non-null but may be empty; equals calls their equals directly, so
        // element order matters.
        this.causes = Preconditions.checkNotNull(causes);
        this.classLevelAnnotations = Preconditions.checkNotNull(classLevelAnnotations);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnException_1_0 that = (MvnException_1_0) o;

        if (stackTrace != that.stackTrace) return false;
        if (!className.equals(that.className)) return false;
        // Two null messages are equal; a null and a non-null message are not.
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (!causes.equals(that.causes)) return false;
        return classLevelAnnotations.equals(that.classLevelAnnotations);

    }

    @Override
    public int hashCode() {
        int result = className.hashCode();
        result = 31 * result + (message != null ? message.hashCode() : 0);
        // Same xor fold as for long ids: 0x100000005 hashes to 4.
        result = 31 * result + (int) (stackTrace ^ (stackTrace >>> 32));
        result = 31 * result + causes.hashCode();
        result = 31 * result + classLevelAnnotations.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MvnException_1_0{" +
            "className=" + className +
            ", message=" + message +
            ", stackTrace=" + stackTrace +
            ", causes=" + causes +
            ", classLevelAnnotations=" + classLevelAnnotations +
            '}';
    }
}
