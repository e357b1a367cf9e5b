/*
 * Subtype of Multimap that declares no members of its own.
 */
package com.torronix.maven.extension.internal.dep.com.google.common.collect;

public interface ListMultimap extends Multimap {
}
