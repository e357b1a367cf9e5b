package com.torronix.maven.testdistribution.extension.surefire;

import com.torronix.nullability.NonNullApi;

@NonNullApi
interface NullabilityMarker {

}
