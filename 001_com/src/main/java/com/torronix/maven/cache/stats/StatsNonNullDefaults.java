package com.torronix.maven.cache.stats;

import com.torronix.nullability.NonNullApi;

@NonNullApi
interface StatsNonNullDefaults {
}
