/*
 * Holds either a value or an error message, created by success or failure. hasValue looks only at
 * the value, so success needs a non-null argument. getValue and getErrorMessage each throw
 * NoSuchElementException when called on the other outcome.
 */
package com.torronix.maven.common.result;

import com.torronix.nullability.Nullable;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class Result<T> {

    public static <T> Result<T> success(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> failure(String errorMessage) {
        return new Result<>(null, errorMessage);
    }

    private final @Nullable T value;
    private final @Nullable String errorMessage;

    private Result(@Nullable T value, @Nullable String errorMessage) {
        this.value = value;
        this.errorMessage = errorMessage;
    }

    public boolean hasValue() {
        return value != null;
    }

    public T getValue() {
        if (!hasValue()) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public String getErrorMessage() {
        if (hasValue()) {
            throw new NoSuchElementException("No error message present");
        }
        // requireNonNull also rejects a failure that was created with a null message.
        return Objects.requireNonNull(errorMessage);
    }

}
