/*
 * Carries exception details as three maps keyed by Long: exceptions, stack traces and stack
 * frames. The constructor rejects a null for any of the maps, and an empty map is accepted.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackTrace_1_0;

import java.util.Map;

@MavenVersion @MavenExtensionVersion
public class MvnExceptionData_1_0 implements EventData {

    /**
     * The wildcard value types let callers pass maps of any subtype. Through these fields the maps
     * can be read, but nothing except null can be put into them.
     */
    public final Map<Long, ? extends MvnException_1_0> exceptions;
    public final Map<Long, ? extends MvnStackTrace_1_0> stackTraces;
    public final Map<Long, ? extends MvnStackFrame_1_0> stackFrames;

    @JsonCreator
    public MvnExceptionData_1_0(Map<Long, ? extends MvnException_1_0> exceptions, Map<Long, ? extends MvnStackTrace_1_0> stackTraces, Map<Long, ? extends MvnStackFrame_1_0> stackFrames) {
        // The maps are stored in a different order from the parameters. Each is null-checked on
        // its own, so the order does not change the result.
        this.exceptions = Preconditions.checkNotNull(exceptions);
        this.stackFrames = Preconditions.checkNotNull(stackFrames);
        this.stackTraces = Preconditions.checkNotNull(stackTraces);
    }

    @Override
    public String toString() {
        return "MvnExceptionData_1_0{" +
                "exceptions=" + exceptions +
                ", stackTraces=" + stackTraces +
                ", stackFrames=" + stackFrames +
                '}';
    }
}
