/*
 * Holds publish flags that can only be switched on, and combines them in shouldPublish. When
 * required, it also checks that the configured server's host is among the access key registry's
 * hosts. The flags are volatile, so a setter called on one thread is seen by shouldPublish on
 * another.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.plugin.internal.accesskey.AccessKeyRegistry;

public final class DefaultPublishState implements PublishState {

    private final AccessKeyRegistry accessKeyRegistry;
    private final MutableServer server;

    private volatile boolean disabled;
    private volatile boolean forced;
    private volatile boolean publishOnFailure;
    private volatile boolean suppressed;
    private volatile boolean requiresAllowedServer;
    private volatile String buildScanUrl;

    public DefaultPublishState(AccessKeyRegistry accessKeyRegistry, MutableServer server) {
        this.accessKeyRegistry = accessKeyRegistry;
        this.server = server;
    }

    @Override
    public void disable() {
        this.disabled = true;
    }

    @Override
    public void forcePublish() {
        this.forced = true;
    }

    @Override
    public void publishOnFailure() {
        this.publishOnFailure = true;
    }

    @Override
    public void suppress() {
        this.suppressed = true;
    }

    @Override
    public void requireAllowedServer() {
        this.requiresAllowedServer = true;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean shouldPublish(boolean hasFailures) {
        boolean canPublish = isServerAllowed();
        boolean shouldPublish = forced || (publishOnFailure && hasFailures);
        // Publishing needs forcePublish, or publishOnFailure together with failures. suppress,
        // disable or a disallowed server each veto it. For example, forced plus suppressed gives
        // false, and publishOnFailure with no failures gives false.
        return canPublish && !suppressed && !disabled && shouldPublish;
    }

    private boolean isServerAllowed() {
        if (!requiresAllowedServer) {
            return true;
        }
        // Builds a fresh ServerConfig on every call, so the current server setting is checked.
        // getServer throws if that setting failed to parse.
        return accessKeyRegistry.getHosts().contains(server.createConfig().getServer().host);
    }

    @Override
    public String getBuildScanUrl() {
        return buildScanUrl;
    }
}
