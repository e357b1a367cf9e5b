package com.torronix.maven.common.h.config;

import java.util.UUID;

/**
 * Holds the id that tells one build invocation from every other.
 */
public abstract class SettingsBase {

    private final String invocationId;

    protected SettingsBase(String invocationId) {
        this.invocationId = invocationId;
    }

    /**
     * A fresh random id on every call.
     */
    protected static String newInvocationId() {
        return UUID.randomUUID().toString();
    }

    public String getInvocationId() {
        return invocationId;
    }

}
