/*
 * Implements ValueSupplier by unwrapping the Optional from optionalValue(), failing when it is
 * empty.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.optional;

import java.util.NoSuchElementException;
import java.util.Optional;

public interface OptionalSupplier<T extends Object> extends ValueSupplier<T> {
  @Override
  default T get() throws NoSuchElementException {
    // An empty Optional makes this throw NoSuchElementException.
    return optionalValue().get();
  }

  Optional<T> optionalValue();
}
