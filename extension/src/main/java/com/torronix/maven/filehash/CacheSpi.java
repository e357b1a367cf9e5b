/*
 * Declares an empty package-private interface with no members.
 */
package com.torronix.maven.filehash;

interface CacheSpi {
}
