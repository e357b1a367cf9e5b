/*
 * Contract for mapping inputs to ids of a chosen type: assign, look up, release.
 */
package com.torronix.maven.scan.extension.test.listener.mapping;

public interface TypedIdMapper<I, T> {

    T assign(I input);

    T getOrAssign(I input);

    T get(I input);

    T release(I input);

}
