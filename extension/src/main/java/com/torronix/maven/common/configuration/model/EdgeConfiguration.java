/*
 * Holds a single nullable flag, so auto-selection can be left unset rather than false.
 */
package com.torronix.maven.common.configuration.model;

import com.torronix.scan.eventmodel.Nullable;

public class EdgeConfiguration {

    @Nullable
    public Boolean autoSelection;
}
