/*
 * Defines an unchecked exception for failures while capturing test events, with a helper that
 * wraps any throwable under one fixed message and a switch that forces an artificial failure.
 */
package com.torronix.maven.scan.extension.test.config;

public class TestCapturingException extends RuntimeException {

	public static final String UNEXPECTED_FAILURE_MESSAGE = "Unexpected failure while capturing test events for Gradle Enterprise";

	private static final String SIMULATE_FAILURE_PROPERTY = "develocity.internal.simulateTestCapturingFailure";

	/**
	 * Private, so instances come only from wrapAndThrow.
	 */
	private TestCapturingException(String message, Throwable cause) {
		super(message, cause);
	}

	public static void wrapAndThrow(Throwable t) {
		throw new TestCapturingException(UNEXPECTED_FAILURE_MESSAGE, t);
	}

	public static boolean checkSimulatedFailure() {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		boolean shouldSimulateFailure = Boolean.getBoolean(SIMULATE_FAILURE_PROPERTY);
		if (shouldSimulateFailure) {
			// A plain RuntimeException, not this type, so the simulated failure is not wrapped by
			// this class.
			throw new RuntimeException("simulated failure");
		}
		return false;
	}

}
