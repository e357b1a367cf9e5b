package com.torronix.maven.common.configuration;

import com.torronix.nullability.NonNullApi;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Empty interface that only carries package-level annotations.
 */
@NonNullApi
// This code will indeed need to read in values somehow.
@SuppressFBWarnings(value = "SECPTI", justification = "The configuration code intentionally reads user-specified inputs.")
interface ConfigurationMarker {}
