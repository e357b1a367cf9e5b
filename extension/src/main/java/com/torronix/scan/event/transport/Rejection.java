/*
 * Describes why an upload was refused: a recognized reason, the raw text of an unrecognized one, a
 * bare message, or nothing at all. The factories fill at most one of the two reason fields.
 */
package com.torronix.scan.event.transport;

public final class Rejection {

    public final RejectionReason reason;
    public final String unknownReason;
    public final String message;

    private Rejection(RejectionReason reason, String unknownReason, String message) {
        this.reason = reason;
        this.message = message;
        this.unknownReason = unknownReason;
    }

    public static Rejection ofReason(RejectionReason reason, String message) {
        return new Rejection(reason, null, message);
    }

    public static Rejection ofUnknownReason(String reason, String message) {
        return new Rejection(null, reason, message);
    }

    public static Rejection ofMessage(String message) {
        return new Rejection(null, null, message);
    }

    public static Rejection empty() {
        return new Rejection(null, null, null);
    }

    /**
     * Recognized reasons; response text is matched against these names exactly.
     */
    public enum RejectionReason {
        AUTHENTICATION_REQUIRED, KEY_REJECTED, PERMISSION_DENIED;

    }

}
