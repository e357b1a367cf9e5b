/*
 * Immutable record of a remote build cache connector's settings: disabled category and reason,
 * store flag, URL, authentication flag and server-trust flag. Every field is nullable, so each
 * flag can be absent as well as true or false. The constructor stores all six values as given.
 * equals, hashCode and toString each cover the same six fields, so equal instances hash alike.
 */
package com.torronix.scan.eventmodel.maven.buildcache;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.MavenExtensionVersion;

import java.util.Objects;

@MavenExtensionVersion(since = "1.0", until = "1.12")
public class MvnBuildCacheRemoteConnector_1_0 {

    /**
     * Compared by identity in equals. The other five fields use Objects.equals.
     */
    @Nullable
    public final MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory;

    @Nullable
    public final String disabledReason;

    @Nullable
    public final Boolean storeEnabled;

    /**
     * A plain string, so equality compares the exact text and two URLs that differ only in form do
     * not match.
     */
    @Nullable
    public final String url;

    /**
     * Null when not given. It is distinct from false in both equals and hashCode.
     */
    @Nullable
    public final Boolean authenticated;

    @Nullable
    public final Boolean allowUntrustedServer;

    @JsonCreator
    public MvnBuildCacheRemoteConnector_1_0(
            @Nullable MvnBuildCachingDisabledReasonCategory_1 disabledReasonCategory,
            @Nullable String disabledReason,
            @Nullable Boolean storeEnabled,
            @Nullable String url,
            @Nullable Boolean authenticated,
            @Nullable Boolean allowUntrustedServer
    ) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.storeEnabled = storeEnabled;
        this.url = url;
        this.authenticated = authenticated;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means an instance of a subclass never equals one
        // of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MvnBuildCacheRemoteConnector_1_0 that = (MvnBuildCacheRemoteConnector_1_0) o;
        return disabledReasonCategory == that.disabledReasonCategory &&
                Objects.equals(disabledReason, that.disabledReason) &&
                Objects.equals(storeEnabled, that.storeEnabled) &&
                Objects.equals(url, that.url) &&
                Objects.equals(authenticated, that.authenticated) &&
                Objects.equals(allowUntrustedServer, that.allowUntrustedServer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, disabledReason, storeEnabled, url, authenticated, allowUntrustedServer);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the others are not, so a null url prints
        // as 'null' with quotes.
        return "MvnBuildCacheRemoteConnector_1_0{" +
                "disabledReasonCategory=" + disabledReasonCategory +
                ", disabledReason='" + disabledReason + '\'' +
                ", storeEnabled=" + storeEnabled +
                ", url='" + url + '\'' +
                ", authenticated=" + authenticated +
                ", allowUntrustedServer=" + allowUntrustedServer +
                '}';
    }
}
