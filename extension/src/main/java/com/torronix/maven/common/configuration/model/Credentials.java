package com.torronix.maven.common.configuration.model;

@SuppressWarnings("NullAway") // NullAway correctly detects that these fields are not initialized
public class Credentials {

    /**
     * Both fields start null and nothing in this class sets them.
     */
    public String username;
    public String password;

}
