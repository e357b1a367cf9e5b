/*
 * Immutable event payload recording how the build was run: a thread count and option flags, each
 * assigned unchanged by the Jackson creator constructor.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnBuildModes_1_0 implements EventData {
    /**
     * Taken as given, since the constructor checks no range, so a zero or negative count passes
     * through.
     */
    public final int maxThreads;
    /**
     * This flag and the four after it are primitives, so each always holds true or false.
     */
    public final boolean errors;
    public final boolean nonRecursive;
    public final boolean noSnapshotUpdates;
    public final boolean offline;
    public final boolean updateSnapshots;

    /**
     * From here on the flags are boxed Booleans, so null is a third state beside true and false. A
     * reader must check for null before unboxing, or the unboxing throws a NullPointerException.
     */
    @Nullable
    public final Boolean batchMode;
    @Nullable
    public final Boolean debug;
    @Nullable
    public final Boolean failAtEnd;
    @Nullable
    public final Boolean failFast;
    @Nullable
    public final Boolean failNever;
    @Nullable
    public final Boolean laxChecksums;
    @Nullable
    public final Boolean quiet;
    @Nullable
    public final Boolean strictChecksums;

    /**
     * Parameter order matches field order, with primitives first and nullable flags after, and
     * every positional caller must keep it.
     */
    @JsonCreator
    public MvnBuildModes_1_0(int maxThreads,
                              boolean errors,
                              boolean nonRecursive,
                              boolean noSnapshotUpdates,
                              boolean offline,
                              boolean updateSnapshots,
                              @Nullable Boolean batchMode,
                              @Nullable Boolean debug,
                              @Nullable Boolean failAtEnd,
                              @Nullable Boolean failFast,
                              @Nullable Boolean failNever,
                              @Nullable Boolean laxChecksums,
                              @Nullable Boolean quiet,
                              @Nullable Boolean strictChecksums) {
        this.maxThreads = maxThreads;
        this.errors = errors;
        this.nonRecursive = nonRecursive;
        this.noSnapshotUpdates = noSnapshotUpdates;
        this.offline = offline;
        this.updateSnapshots = updateSnapshots;
        this.batchMode = batchMode;
        this.debug = debug;
        this.failAtEnd = failAtEnd;
        this.failFast = failFast;
        this.failNever = failNever;
        this.laxChecksums = laxChecksums;
        this.quiet = quiet;
        this.strictChecksums = strictChecksums;
    }
}
