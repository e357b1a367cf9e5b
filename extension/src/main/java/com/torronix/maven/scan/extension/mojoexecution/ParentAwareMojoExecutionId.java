package com.torronix.maven.scan.extension.mojoexecution;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

/**
 * A Mojo Execution together with the Mojo Execution that forked it, if any: the same execution run in two forks is
 * two goals.
 */
final class ParentAwareMojoExecutionId implements Hashable {

    final MojoExecutionId executionId;
    @Nullable
    final MojoExecutionId parent;

    ParentAwareMojoExecutionId(MojoExecutionId executionId, @Nullable MojoExecutionId parent) {
        this.executionId = executionId;
        this.parent = parent;
    }

    @Override
    public void hashInto(HashSink sink) {
        executionId.hashInto(sink);
        sink.putInt(parent == null ? 0 : 1);
        if (parent != null) {
            parent.hashInto(sink);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParentAwareMojoExecutionId that = (ParentAwareMojoExecutionId) o;

        if (!executionId.equals(that.executionId)) return false;
        return parent != null ? parent.equals(that.parent) : that.parent == null;
    }

    @Override
    public int hashCode() {
        int result = executionId.hashCode();
        result = 31 * result + (parent != null ? parent.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ParentAwareMojoExecutionId{" +
            "executionId=" + executionId +
            ", parent=" + parent +
            '}';
    }
}
