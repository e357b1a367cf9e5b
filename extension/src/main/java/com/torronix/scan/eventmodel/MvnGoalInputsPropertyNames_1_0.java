/*
 * Event payload listing property names under a long id, split into optional value-input and
 * file-input lists and a required list of outputs.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

@MavenVersion
@MavenExtensionVersion
public class MvnGoalInputsPropertyNames_1_0 implements EventData {

    public final long id;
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
        // outputs is the only list put through a not-null check; the two input lists may be null.
        this.outputs = Preconditions.checkNotNull(outputs);
    }

}
