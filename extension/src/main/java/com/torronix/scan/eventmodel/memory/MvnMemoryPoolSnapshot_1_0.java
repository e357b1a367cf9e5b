/*
 * Immutable value for one memory pool: its name, whether it is a heap pool, and its init, used,
 * committed and max sizes. Jackson builds it through the annotated constructor, which copies each
 * argument as given and checks nothing.
 */
package com.torronix.scan.eventmodel.memory;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.MavenExtensionVersion;

@MavenExtensionVersion
public class MvnMemoryPoolSnapshot_1_0 {

    public final String name;
    public final boolean heap;
    public final long init;
    public final long used;
    public final long committed;
    public final long max;


    @JsonCreator
    public MvnMemoryPoolSnapshot_1_0(
        String name,
        boolean heap,
        long init,
        long used,
        long committed,
        long max
    ) {
        this.name = name;
        this.heap = heap;
        this.init = init;
        this.used = used;
        this.committed = committed;
        this.max = max;
    }

}
