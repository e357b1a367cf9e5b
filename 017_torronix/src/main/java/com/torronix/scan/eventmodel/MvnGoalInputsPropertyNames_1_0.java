/*
 * Holds an id and three lists of strings: value inputs, file inputs and outputs. Only outputs is
 * required.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion @MavenExtensionVersion
public class MvnGoalInputsPropertyNames_1_0 implements EventData {

    /**
     * The ID of the property names.
     */
    public final long id;

    /**
     * May be null, like fileInputs. A null here is distinct from an empty list, and both are
     * stored unchanged.
     */
    @Nullable
    public final List<String> valueInputs;

    @Nullable
    public final List<String> fileInputs;

    public final List<String> outputs;

    @JsonCreator
    public MvnGoalInputsPropertyNames_1_0(long id, @Nullable List<String> valueInputs, @Nullable List<String> fileInputs, List<String> outputs) {
        this.id = id;
        this.valueInputs = valueInputs;
        this.fileInputs = fileInputs;
        // outputs is the only list null-checked. An empty list passes, and its elements are not
        // checked.
        this.outputs = Preconditions.checkNotNull(outputs);
    }

    @Override
    public String toString() {
        return "MvnGoalInputsPropertyNames_1_0{" +
            "id=" + id +
            ", valueInputs=" + valueInputs +
            ", fileInputs=" + fileInputs +
            ", outputs=" + outputs +
            '}';
    }
}
