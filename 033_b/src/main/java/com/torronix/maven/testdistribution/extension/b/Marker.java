/*
 * Declares an empty package-private interface carrying only an annotation.
 */
package com.torronix.maven.testdistribution.extension.b;

@com.torronix.c.a
interface Marker {
}
