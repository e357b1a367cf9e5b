/*
 * Identifies one started download by its URL, its owner and the exact request trace object. The
 * trace is compared by identity, so downloads of the same URL for the same owner under different
 * traces stay distinct. writeTo serialises only the URL and the owner, so the trace never reaches
 * the stored record.
 */
package com.torronix.maven.scan.extension.internal.capture.dependencies.resolution;

import com.torronix.annotations.Nullable2;
import com.torronix.scan.eventmodel.maven.dependencies.MvnDependencyResolutionDownloadOwnerRef_1_0;
import com.torronix.scan.plugin.internal.store.EventSpec;
import com.torronix.scan.plugin.internal.store.SpecSource;

import java.util.Objects;

import org.eclipse.aether.RequestTrace;

final class DownloadKey implements SpecSource {
    @Nullable2 private final String artifactUrl;
    @Nullable2 private final MvnDependencyResolutionDownloadOwnerRef_1_0 owner;
    private final RequestTrace requestTrace;

    DownloadKey(@Nullable2 String artifactUrl, @Nullable2 MvnDependencyResolutionDownloadOwnerRef_1_0 owner, RequestTrace requestTrace) {
        this.artifactUrl = artifactUrl;
        this.owner = owner;
        this.requestTrace = requestTrace;
    }

    @Override
    public void writeTo(EventSpec spec) {
        spec.writeString(artifactUrl);
        // A missing owner is written as one null string; a present owner is written as its enum
        // type followed by its id.
        if (owner == null) {
            spec.writeString((String)null);
        } else {
            spec.writeEnum(owner.type);
            spec.writeLong(owner.id);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DownloadKey that = (DownloadKey) o;
        // The trace uses reference equality, and hashCode uses the identity hash to match, keeping
        // the equals/hashCode contract.
        return Objects.equals(artifactUrl, that.artifactUrl) &&
            Objects.equals(owner, that.owner) &&
            this.requestTrace == that.requestTrace;
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactUrl, owner, System.identityHashCode(requestTrace));
    }

    @Override
    public String toString() {
        // The owner is left out of the text form.
        final StringBuilder sb = new StringBuilder("DependencyResolutionDownloadKey{");
        sb.append("artifactUrl='").append(artifactUrl).append('\'');
        sb.append(", requestTrace=").append(requestTrace);
        sb.append('}');
        return sb.toString();
    }
}
