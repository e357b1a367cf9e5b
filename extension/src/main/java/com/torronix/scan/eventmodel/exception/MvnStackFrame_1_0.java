package com.torronix.scan.eventmodel.exception;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;
import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;

@MavenExtensionVersion
public class MvnStackFrame_1_0 {
    public final String className;
    public final String methodName;
    @Nullable
    public final String fileName;
    @Nullable
    public final MvnFileRef_1_0 fileRef;
    public final int lineNumber;

    @JsonCreator
    public MvnStackFrame_1_0(
        String className,
        String methodName,
        @Nullable String fileName,
        @Nullable MvnFileRef_1_0 fileRef,
        int lineNumber
    ) {
        this.className = Preconditions.checkNotNull(className);
        this.methodName = Preconditions.checkNotNull(methodName);
        this.fileName = fileName;
        this.fileRef = fileRef;
        this.lineNumber = lineNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MvnStackFrame_1_0 that = (MvnStackFrame_1_0) o;

        if (lineNumber != that.lineNumber) return false;
        if (!className.equals(that.className)) return false;
        if (!methodName.equals(that.methodName)) return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) return false;
        return fileRef != null ? fileRef.equals(that.fileRef) : that.fileRef == null;
    }

    @Override
    public int hashCode() {
        int result = className.hashCode();
        result = 31 * result + methodName.hashCode();
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (fileRef != null ? fileRef.hashCode() : 0);
        result = 31 * result + lineNumber;
        return result;
    }

    @Override
    public String toString() {
        return "MvnStackFrame_1_0{" +
            "className=" + className +
            ", methodName=" + methodName +
            ", fileName=" + fileName +
            ", fileRef=" + fileRef +
            ", lineNumber=" + lineNumber +
            '}';
    }
}
