/*
 * The outcome of detecting the IDE plugin: either enabled with a port, or disabled with a reason.
 * The reason can also be logged under a shared failure prefix.
 */
package com.torronix.maven.scan.extension.internal.ide;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.logging.LoggingController;

public final class CheckInResult {

    public final boolean enabled;

    @Nullable
    public final String unsupportedReason;

    @Nullable
    public final Integer communicationPort;

    private CheckInResult(boolean enabled, @Nullable Integer communicationPort, @Nullable String unsupportedReason) {
        this.enabled = enabled;
        this.unsupportedReason = unsupportedReason;
        this.communicationPort = communicationPort;
    }

    /**
     * The port may be null here, but IdeaPluginConnector.connect throws an IllegalStateException
     * for a result without a port.
     */
    public static CheckInResult forPort(@Nullable Integer communicationPort) {
        return new CheckInResult(true, communicationPort, null);
    }

    public static CheckInResult unsupported(String unsupportedReason) {
        return new CheckInResult(false, null, unsupportedReason);
    }

    public static CheckInResult unsupportedLogged(String unsupportedReason, LoggingController loggingController) {
        loggingController.log(checkInFailedPrefix + unsupportedReason);
        return new CheckInResult(false, null, unsupportedReason);
    }

    /**
     * HandshakeChecker also uses this prefix, so every check-in failure message starts the same
     * way.
     */
    public static final String checkInFailedPrefix = DevelocityIdePluginConstants.pluginName + " check-in failed: ";
}
