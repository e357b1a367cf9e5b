/*
 * Describes the inputs of one test target: an overall fingerprint plus a map from file path hash
 * to file input. During deserialization, each map key goes through the nested key deserializer,
 * which turns it back into a FilePathHash.
 */
package com.torronix.enterprise.testselection.common.model.api.v1;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.DeserializationContext;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.KeyDeserializer;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableTestTargetInputs.class)
@JsonDeserialize(as = ImmutableTestTargetInputs.class)
public interface TestTargetInputs {
    InputFingerprint getInputFingerprint();

    /**
     * Jackson writes map keys as JSON strings, so without this key deserializer it could not
     * rebuild the FilePathHash keys.
     */
    @JsonDeserialize(keyUsing = FilePathHashKeyDeserializer.class)
    Map<FilePathHash, FileInput> getFileInputs();

    class FilePathHashKeyDeserializer extends KeyDeserializer {
        // map keys arrive as strings holding the long hash value
        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // For example, the key "42" becomes FilePathHash.of(42L). A key that is not a decimal
            // long, or that lies outside the long range, makes Long.parseLong throw
            // NumberFormatException.
            return FilePathHash.of(Long.parseLong(key));
        }
    }
}
