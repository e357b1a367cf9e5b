package com.torronix.maven.cache.key;

import com.torronix.nullability.NonNullApi;

@NonNullApi
interface KeyNonNullDefaults {
}
