/*
 * Empty package-private marker interface declaring no members.
 */
package com.torronix.maven.events;

interface SpyMarker {}
