/*
 * Model entry for one plugin execution: an optional id plus inherited properties.
 */
package com.torronix.maven.common.configuration.model;

import com.torronix.annotation.Nullable;

public class Execution extends WithProperties {

    @Nullable
    public String id;
}
