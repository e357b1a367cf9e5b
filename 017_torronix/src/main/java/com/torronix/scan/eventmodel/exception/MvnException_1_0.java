/*
 * Value object describing one exception in the event model, created by Jackson through the
 * annotated constructor. className, causes and classLevelAnnotations go through
 * Preconditions.checkNotNull, while message may be null. The stack trace and the causes are stored
 * as long values rather than nested objects. equals and hashCode use the same five fields, so
 * equal instances always produce equal hashes.
 */
package com.torronix.scan.eventmodel.exception;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;

import java.util.List;

/**
 * Exception model class
 */
@MavenExtensionVersion
public class MvnException_1_0 {

    public final String className;

    @Nullable
    public final String message;

    public final long stackTrace;

    public final List<Long> causes;

    public final List<String> classLevelAnnotations;

    @JsonCreator
    public MvnException_1_0(String className, @Nullable String message, long stackTrace, List<Long> causes, List<String> classLevelAnnotations) {
        this.className = Preconditions.checkNotNull(className);
        this.message = message;
        this.stackTrace = stackTrace;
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
        // The message comparison is null-safe: two null messages count as equal, and a null
        // message never equals a non-null one.
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (!causes.equals(that.causes)) return false;
        return classLevelAnnotations.equals(that.classLevelAnnotations);
    }

    @Override
    public int hashCode() {
        int result = className.hashCode();
        result = 31 * result + (message != null ? message.hashCode() : 0);
        // This folds the 64-bit value into an int by XORing its high and low halves. For
        // 0x100000002, the shift gives 1, the XOR gives 0x100000003, and the cast to int keeps 3.
        result = 31 * result + (int) (stackTrace ^ (stackTrace >>> 32));
        result = 31 * result + causes.hashCode();
        result = 31 * result + classLevelAnnotations.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MvnException_1_0{" +
                "className='" + className + '\'' +
                ", message='" + message + '\'' +
                ", stackTrace=" + stackTrace +
                ", causes=" + causes +
                ", classLevelAnnotations=" + classLevelAnnotations +
                '}';
    }
}
