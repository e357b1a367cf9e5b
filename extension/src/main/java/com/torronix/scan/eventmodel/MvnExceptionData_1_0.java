/*
 * Event payload holding three maps keyed by long ids, one each for exceptions, stack traces and
 * stack frames, each stored as given after a not-null check.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackTrace_1_0;

import java.util.Map;

@MavenVersion
@MavenExtensionVersion
public class MvnExceptionData_1_0 implements EventData {

    /**
     * The wildcard value types let callers pass maps whose values are any subtype of the listed
     * exception-model classes.
     */
    public final Map<Long, ? extends MvnException_1_0> exceptions;
    public final Map<Long, ? extends MvnStackTrace_1_0> stackTraces;
    public final Map<Long, ? extends MvnStackFrame_1_0> stackFrames;


    @JsonCreator
    public MvnExceptionData_1_0(Map<Long, ? extends MvnException_1_0> exceptions, Map<Long, ? extends MvnStackTrace_1_0> stackTraces, Map<Long, ? extends MvnStackFrame_1_0> stackFrames) {
        // Assignments run exceptions, frames, traces, unlike the parameter order; this only
        // changes which null argument meets its check first.
        this.exceptions = Preconditions.checkNotNull(exceptions);
        this.stackFrames = Preconditions.checkNotNull(stackFrames);
        this.stackTraces = Preconditions.checkNotNull(stackTraces);
    }

}
