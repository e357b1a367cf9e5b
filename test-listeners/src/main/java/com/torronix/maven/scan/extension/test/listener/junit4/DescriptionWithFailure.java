package com.torronix.maven.scan.extension.test.listener.junit4;

import java.util.Objects;

import org.junit.runner.Description;

/**
 * A description, and the failure reported for it when no start was seen; the key of the id mapper.
 */
final class DescriptionWithFailure {

    final Description description;
    final Throwable failure;

    private DescriptionWithFailure(Description description, Throwable failure) {
        this.description = description;
        this.failure = failure;
    }

    static DescriptionWithFailure of(Description description) {
        return new DescriptionWithFailure(description, null);
    }

    static DescriptionWithFailure of(Description description, Throwable failure) {
        return new DescriptionWithFailure(description, failure);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DescriptionWithFailure that = (DescriptionWithFailure) o;
        return description.equals(that.description) && Objects.equals(failure, that.failure);
    }

    @Override
    public int hashCode() {
        return 31 * description.hashCode() + Objects.hashCode(failure);
    }

    @Override
    public String toString() {
        return failure == null ? description.toString() : description + " (" + failure + ")";
    }
}
