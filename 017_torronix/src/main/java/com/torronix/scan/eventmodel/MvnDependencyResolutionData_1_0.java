/*
 * Carries the outcome of a dependency resolution as four lists: component identities, dependency
 * links, components and failure ids. The constructor stores the caller's list references as given
 * and checks none of them, so any field may be null.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.dependencies.MvnComponentDependency_1_0;
import com.torronix.scan.eventmodel.dependencies.MvnComponentIdentity_1_0;
import com.torronix.scan.eventmodel.dependencies.MvnComponent_1_0;

import java.util.List;

@MavenVersion @MavenExtensionVersion
public class MvnDependencyResolutionData_1_0 implements EventData {

    /**
     * Nothing here ties the four lists together: lengths, order and cross-references between
     * entries are not checked.
     */
    public final List<MvnComponentIdentity_1_0> identities;
    public final List<MvnComponentDependency_1_0> dependencies;
    public final List<MvnComponent_1_0> components;
    public final List<Long> failureIds;

    /**
     * Jackson calls this constructor when deserializing, so the parameter set must match the
     * serialized fields.
     */
    @JsonCreator
    public MvnDependencyResolutionData_1_0(List<MvnComponentIdentity_1_0> identities, List<MvnComponentDependency_1_0> dependencies, List<MvnComponent_1_0> components, List<Long> failureIds) {
        this.identities = identities;
        this.dependencies = dependencies;
        this.components = components;
        this.failureIds = failureIds;
    }

    @Override
    public String toString() {
        return "MvnDependencyResolutionData_1_0{" +
                "identities=" + identities +
                ", dependencies=" + dependencies +
                ", components=" + components +
                ", failureIds=" + failureIds +
                '}';
    }
}
