/*
 * Holds either a value or an error message. Presence depends only on the value being non-null, so
 * Result.of(null) behaves as an error with a null message.
 */
package com.torronix.maven.common.entitlement;

import java.util.NoSuchElementException;

public final class Result<T> {

    public static <T> Result<T> of(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> error(String errorMessage) {
        return new Result<>(null, errorMessage);
    }

    private final T value;
    private final String errorMessage;

    private Result(T value, String errorMessage) {
        this.value = value;
        this.errorMessage = errorMessage;
    }

    public boolean hasValue() {
        return value != null;
    }

    public T getValue() {
        // Callers must check hasValue first, because the wrong accessor throws
        // NoSuchElementException.
        if (!hasValue()) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public String getErrorMessage() {
        // An error built with a null message returns null here rather than throwing.
        if (hasValue()) {
            throw new NoSuchElementException("No error message present");
        }
        return errorMessage;
    }

}
