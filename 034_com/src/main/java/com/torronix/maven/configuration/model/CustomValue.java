/*
 * Holds one name and string value pair; both fields start null and are assigned from outside.
 */
package com.torronix.maven.configuration.model;

public class CustomValue {

    public String name;
    public String value;

}
