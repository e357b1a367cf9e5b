/*
 * Unchecked failure for a check-in result that could not be obtained; it keeps the server address
 * so the failure can become a CheckInResult.
 */
package com.torronix.enterprise.agent.checkin;

import com.torronix.scan.agent.remote.http.DevelocityServerAddress;

public class CheckInException extends RuntimeException {

    private final DevelocityServerAddress serverAddress;

    CheckInException(DevelocityServerAddress serverAddress, Throwable cause) {
        super(buildMessage(serverAddress), cause);
        this.serverAddress = serverAddress;
    }

    /**
     * Passes the cause rather than this exception, so the result holds, e.g., the timeout itself.
     */
    public CheckInResult toCheckInResult() {
        return CheckInResult.ofThrowable(serverAddress, getCause());
    }

    private static String buildMessage(DevelocityServerAddress serverAddress) {
        return "Failed to attempt check-in to Develocity server at '" + serverAddress + "' or resolve the result from it";
    }

}
