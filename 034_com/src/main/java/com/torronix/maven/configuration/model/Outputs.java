/*
 * Holds a single optional reason string for not caching outputs; it is null until assigned.
 */
package com.torronix.maven.configuration.model;

public class Outputs {

    public String notCacheableBecause;

}
