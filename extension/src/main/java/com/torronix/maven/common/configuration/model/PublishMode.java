/*
 * Lists three publish modes; the field holding one in the scan settings is null until one is
 * chosen.
 */
package com.torronix.maven.common.configuration.model;

public enum PublishMode {

    ON_DEMAND,
    ON_FAILURE,
    ALWAYS,
    ;

}
