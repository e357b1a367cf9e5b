package com.torronix.enterprise.agent.common;

/**
 * Thrown when a result is read for a state it is not in, e.g. the value of a failure.
 */
public final class InvalidStateAccessException extends RuntimeException {
}
