/*
 * Plain mutable pair of a name and a string value.
 */
package com.torronix.maven.common.configuration.model;

public class CustomValue {

    public String name;

    public String value;

}
