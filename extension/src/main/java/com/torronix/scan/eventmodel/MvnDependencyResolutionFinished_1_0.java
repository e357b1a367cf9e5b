/*
 * Records the end of a dependency resolution with its id and a result object. Neither value is
 * checked.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.dependencies.MvnDependencyResolutionResult_1_0;

@MavenVersion @MavenExtensionVersion
public class MvnDependencyResolutionFinished_1_0 implements EventData {

    public final long id;

    public final MvnDependencyResolutionResult_1_0 result;

    @JsonCreator
    public MvnDependencyResolutionFinished_1_0(Long id, MvnDependencyResolutionResult_1_0 result) {
        // The id arrives as a boxed Long and is unboxed into the primitive field. Passing null
        // throws a NullPointerException at this assignment.
        this.id = id;
        // The result is stored without a check, so it may be null.
        this.result = result;
    }

    @Override
    public String toString() {
        return "MvnDependencyResolutionFinished_1_0{" +
                "id=" + id +
                ", result=" + result +
                '}';
    }
}
