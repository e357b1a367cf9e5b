package com.torronix.maven.scan.extension.goalinputs.fingerprint;

import com.torronix.scan.plugin.internal.hashing.HashSink;
import com.torronix.scan.plugin.internal.hashing.Hashable;

import java.util.List;

/**
 * The names of a goal's value inputs, file inputs and outputs, so goals with the same names share one id.
 */
final class PropertyNames implements Hashable {

    final List<String> names;
    final List<String> inputFilePropertyNames;
    final List<String> entryNames;

    PropertyNames(List<String> names, List<String> inputFilePropertyNames, List<String> entryNames) {
        this.names = names;
        this.inputFilePropertyNames = inputFilePropertyNames;
        this.entryNames = entryNames;
    }

    @Override
    public void hashInto(HashSink spec) {
        spec.putStrings(names);
        spec.putStrings(inputFilePropertyNames);
        spec.putStrings(entryNames);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PropertyNames that = (PropertyNames) o;

        return names.equals(that.names) && inputFilePropertyNames.equals(that.inputFilePropertyNames) && entryNames.equals(that.entryNames);
    }

    @Override
    public int hashCode() {
        int result = names.hashCode();
        result = 31 * result + inputFilePropertyNames.hashCode();
        result = 31 * result + entryNames.hashCode();
        return result;
    }

}
