/*
 * Declares a package-private interface with no members.
 */
package com.torronix.maven.cache.support.jvm;

interface JvmArgsSource {
}
